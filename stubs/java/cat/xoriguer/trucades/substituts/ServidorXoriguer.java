package cat.xoriguer.trucades.substituts;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Substitut del servidor d'actualitzacions de Xoriguer (el del fabricant no es pot tenir): un
 * servidor HTTP en aquesta màquina. GET /obliga/&lt;app&gt; respon {"minim": codi de versió més
 * antic que s'accepta, "url": adreça de l'APK nova}, llegit a cada petició d'un fitxer de dades
 * (stubs/obliga.json); una app que no hi és rep un 404.
 */
public final class ServidorXoriguer implements AutoCloseable {

    private final HttpServer servidor;

    public ServidorXoriguer(int port, Path dades) throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        servidor.createContext("/obliga/", peticio -> {
            String app = peticio.getRequestURI().getPath().substring("/obliga/".length());
            int codi = 404;
            String resposta = "{\"error\":\"app desconeguda\"}";
            try {
                JSONObject apps = new JSONObject(new String(Files.readAllBytes(dades), StandardCharsets.UTF_8));
                JSONObject a = apps.optJSONObject(app);
                if (a != null) {
                    codi = 200;
                    resposta = new JSONObject().put("minim", a.getLong("minim"))
                            .put("url", a.getString("url")).toString();
                }
            } catch (Exception e) {
                codi = 500;
                resposta = "{\"error\":\"dades il·legibles\"}";
            }
            byte[] cos = resposta.getBytes(StandardCharsets.UTF_8);
            peticio.getResponseHeaders().set("Content-Type", "application/json");
            peticio.sendResponseHeaders(codi, cos.length);
            try (OutputStream o = peticio.getResponseBody()) {
                o.write(cos);
            }
        });
        servidor.start();
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
