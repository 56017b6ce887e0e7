// Stand-in of the host platform class kd.bos.service.bootstrap.embedjetty.EmbedJettyServer, written from this project's callers.
package kd.bos.service.bootstrap.embedjetty;

/** The web server's bootstrap class; the project only asks for the class loader that loaded it. */
public final class EmbedJettyServer {
    private EmbedJettyServer() {
    }
}
