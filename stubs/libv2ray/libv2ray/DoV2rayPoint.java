// Stand-in for the app's Go library libv2ray (gomobile-bound, not served): the callbacks of getS.
// Each screen implements only the ones its call reports to.
package libv2ray;

public interface DoV2rayPoint {
    /** Five-argument getS: the status answer (JSON text). */
    default void onGetStatus(String status) {
    }

    /** Five-argument getS, after an "ok" status: the server list (JSON text). */
    default void onGetLogs(String servers) {
    }

    /** Six-argument getS: status and servers, or "connection" and null when the backend can't be reached. */
    default void onGetStatus(String status, String servers) {
    }
}
