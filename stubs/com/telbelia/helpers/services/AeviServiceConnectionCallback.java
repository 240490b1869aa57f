// Stand-in for the AEVI SDK's AeviServiceConnectionCallback: receives the service once bound.
package com.telbelia.helpers.services;

public interface AeviServiceConnectionCallback<T extends AeviService> {

    void onConnect(T service);
}
