// Stand-in for the mediarouter library's MediaRouter (not served by any registry): only its
// RouteInfo, the route the cast manager stand-in reports, so that the project's code runs;
// written from the project's callers.
package android.support.v7.media;

public final class MediaRouter {
    private MediaRouter() {
    }

    public static class RouteInfo {
        private final String id;
        private final String name;

        public RouteInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
