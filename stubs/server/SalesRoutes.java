// Replacement of the app's company server (sales part: orders, purchases, suppliers, products, sales types,
// payment methods), written from the client's calls (scope/server-api.md).
package server;

public class SalesRoutes {
    public static void register(CompanyServer s) {
    }
}
