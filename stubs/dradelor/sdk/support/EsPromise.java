package dradelor.sdk.support;

/** Stand-in for the host runtime's JS promise handle; the runtime hands one in. */
public interface EsPromise {
    void resolve(Object value);
}
