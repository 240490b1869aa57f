// Stand-in for the Sunmi printer service's ICallback: the app passes none, so it has no members here.
package woyou.aidlservice.jiuiv5;

public interface ICallback {
}
