// Stand-in for the AEVI SDK's RemoteServiceResult: what a remote AEVI service call answers, either
// a result or an error.
package com.telbelia.printing.internal.wrappers;

public class RemoteServiceResult<T> {

    public static class ServiceError {

        private final String message;

        public ServiceError(String message) {
            this.message = message;
        }

        public RuntimeException toException() {
            return new IllegalStateException(message);
        }
    }

    private final T result;
    private final ServiceError error;

    public RemoteServiceResult(T result) {
        this.result = result;
        this.error = null;
    }

    public RemoteServiceResult(ServiceError error) {
        this.result = null;
        this.error = error;
    }

    public boolean isError() {
        return error != null;
    }

    public ServiceError getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
