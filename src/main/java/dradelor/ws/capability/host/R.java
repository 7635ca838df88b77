package dradelor.ws.capability.host;

public final class R {
    private R() {
    }
}
