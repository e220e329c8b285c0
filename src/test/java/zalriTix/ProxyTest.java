/*
 * Runs one NF-e key query end to end through a local tinyproxy with Basic authentication. It
 * starts SefazStandIn and tinyproxy, waits for the proxy port, points parameters 15 to 19 at the
 * proxy, and checks both the 100 answer and that tinyproxy logged a CONNECT to the SefazStandIn
 * port. Both processes are stopped in finally, whatever the outcome.
 */
package zalriTix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * param_15 S through tinyproxy with Basic authentication. A class of its own, so a JVM of its own:
 * the JVM reads jdk.http.auth.tunneling.disabledSchemes once, at its first connection.
 */
class ProxyTest {

    @Test
    void consultaPeloProxy(@TempDir Path pasta) throws Exception {

        // Called directly because this class has no @BeforeAll; it sets MainValidaTest.porta,
        // which the conf folder and ConnectPort below depend on.
        MainValidaTest.iniciaStandIn();
        int portaProxy = MainValidaTest.portaLivre();
        Path saidaProxy = pasta.resolve("tinyproxy.out");
        // ConnectPort limits CONNECT tunnels to the SefazStandIn port, and LogLevel Connect makes
        // tinyproxy log each CONNECT line that the last assertion looks for.
        Path confProxy = Files.writeString(pasta.resolve("tinyproxy.conf"), "Port " + portaProxy + "\nListen 127.0.0.1\n"
                + "Allow 127.0.0.1\nBasicAuth usuario senha\nConnectPort " + MainValidaTest.porta + "\nLogLevel Connect\n");
        Process proxy = null;

        try {
            proxy = new ProcessBuilder("tinyproxy", "-d", "-c", confProxy.toString())
                    .redirectErrorStream(true).redirectOutput(saidaProxy.toFile()).start();
            // Polls up to 51 times, 100 ms apart (about 5 seconds), until tinyproxy accepts a
            // connection; the 51st failure is rethrown.
            for (int tentativa = 0; ; tentativa++) {
                try (Socket teste = new Socket("127.0.0.1", portaProxy)) {
                    break;
                } catch (java.io.IOException e) {
                    if (tentativa == 50) throw e;
                    Thread.sleep(100);
                }
            }

            // The JVM skips any proxy for localhost unless this list is emptied; the SEFAZ hosts
            // are never local.
            System.setProperty("http.nonProxyHosts", "");

            Map<Integer, String> valores = MainValidaTest.valores(MainValidaTest.configura(pasta, MainValidaTest.porta, ""));
            valores.put(15, "S");
            valores.put(16, "localhost");
            valores.put(17, String.valueOf(portaProxy));
            valores.put(18, "usuario");
            valores.put(19, "senha");

            String retorno = MainValidaTest.executa(pasta, "Nfe", MainValidaTest.NFE_AUTORIZADA, valores, "1");
            assertTrue(retorno.contains("<cStat>100</cStat>"), retorno);
            // Proves the request went through the tunnel rather than straight to the server.
            assertTrue(Files.readString(saidaProxy).contains("CONNECT localhost:" + MainValidaTest.porta));

        } finally {
            if (proxy != null) proxy.destroy();
            MainValidaTest.paraStandIn();
        }
    }
}
