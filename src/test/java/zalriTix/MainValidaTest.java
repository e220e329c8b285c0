package zalriTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs MainValida.main against the SEFAZ stand-in (stubs/SefazStandIn.java), which the tests start
 * on a free port. Each test gets a fresh return folder. The keys are those of
 * stubs/sefaz-dados.properties, where states 31 and 50 are paralysed.
 */
class MainValidaTest {

    static final String NFE_AUTORIZADA = "35261212345678000190550010000001231100000014";
    static final String NFE_DESCONHECIDA = "35261212345678000190550010000009991100000091";
    static final String NFE_PARALISADA = "31261212345678000190550010000001251100000028";
    static final String CTE_CANCELADA = "35261212345678000190570010000000451100000030";
    static final String CTE_PARALISADA = "50261212345678000190570010000000461100000041";

    static Process standIn;
    static int porta;

    @TempDir
    Path pasta;

    @BeforeAll
    static void iniciaStandIn() throws IOException {

        standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SefazStandIn.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String linha = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        porta = Integer.parseInt(linha.substring(linha.lastIndexOf(' ') + 1));
    }

    @AfterAll
    static void paraStandIn() {
        standIn.destroy();
    }

    static int portaLivre() throws IOException {
        try (ServerSocket livre = new ServerSocket(0)) {
            return livre.getLocalPort();
        }
    }

    /** A config folder: stubs/conf with the stand-in's port, and extra lines that override it. */
    static String configura(Path pasta, int portaSefaz, String extras) throws IOException {

        Path conf = Files.createDirectories(pasta.resolve("conf"));
        Files.copy(Paths.get("stubs/conf/cacerts"), conf.resolve("cacerts"));
        String enderecos = Files.readString(Paths.get("stubs/conf/webservices.properties"));
        Files.writeString(conf.resolve("webservices.properties"), enderecos.replace(":8443/", ":" + portaSefaz + "/") + extras);
        return conf.toString();
    }

    /** Parameter values by param number: v<N> where the run does not need a real one. */
    static Map<Integer, String> valores(String conf) {

        Map<Integer, String> valores = new TreeMap<>();
        for (int i = 1; i <= 19; i++) valores.put(i, "v" + i);
        valores.put(5, conf);
        valores.put(9, "stubs/certificado-a1.p12");
        valores.put(11, "senhaa1");
        valores.put(15, "N");
        return valores;
    }

    /** Writes the parameter file with Base64 values, runs main and returns the return file. */
    static String executa(Path pasta, String tipo, String chave, Map<Integer, String> valores, String tpEmissao) throws Exception {

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ttDadosXMLLoader>");
        valores.forEach((i, valor) -> xml.append("<param_" + i + ">")
                .append(Base64.getEncoder().encodeToString(valor.getBytes(StandardCharsets.UTF_8)))
                .append("</param_" + i + ">"));
        xml.append("</ttDadosXMLLoader>");
        Path parametros = Files.writeString(pasta.resolve("parametros.xml"), xml);

        MainValida.main(new String[] { tipo, "1", chave, parametros.toString(), pasta.toString(), tpEmissao });
        return Files.readString(pasta.resolve(chave + ".xml"));
    }

    static String log(Path pasta, String chave) throws IOException {
        return Files.readString(pasta.resolve(chave + ".log"));
    }

    @Test
    void chaveNFe() throws Exception {

        String conf = configura(pasta, porta, "");

        String retorno = executa(pasta, "Nfe", NFE_AUTORIZADA, valores(conf), "1");
        assertTrue(retorno.contains("<cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo>"), retorno);
        assertTrue(log(pasta, NFE_AUTORIZADA).contains("Retorno##" + NFE_AUTORIZADA + "##100##Autorizado o uso da NF-e"));

        retorno = executa(pasta, "Nfe", NFE_DESCONHECIDA, valores(conf), "1");
        assertTrue(retorno.contains("<cStat>217</cStat>"), retorno);
    }

    @Test
    void chaveCTe() throws Exception {

        String retorno = executa(pasta, "Cte", CTE_CANCELADA, valores(configura(pasta, porta, "")), "1");
        assertTrue(retorno.contains("<cStat>101</cStat><xMotivo>Cancelamento de CT-e homologado</xMotivo>"), retorno);
    }

    @Test
    void sefazIndisponivel() throws Exception {

        String conf = configura(pasta, porta, "");

        String retorno = executa(pasta, "Nfe", NFE_PARALISADA, valores(conf), "1");
        assertTrue(retorno.contains("<cStat>999</cStat><xMotivo>Serviço NFE Indisponível SEFAZ MG</xMotivo>"), retorno);
        assertTrue(log(pasta, NFE_PARALISADA).contains("Erro##Serviço NFE Indisponível SEFAZ MG"));

        retorno = executa(pasta, "Cte", CTE_PARALISADA, valores(conf), "1");
        assertTrue(retorno.contains("<cStat>999</cStat><xMotivo>Serviço CTe Indisponível SEFAZ MS</xMotivo>"), retorno);
    }

    @Test
    void statusRejeitado() throws Exception {

        Map<Integer, String> valores = valores(configura(pasta, porta, ""));
        valores.put(9, "stubs/certificado-vencido.p12");
        String rejeicao = "<cStat>999</cStat><xMotivo>Rejeição: Certificado Transmissor Data Validade</xMotivo>";

        String retorno = executa(pasta, "Nfe", NFE_AUTORIZADA, valores, "1");
        assertTrue(retorno.contains(rejeicao), retorno);

        retorno = executa(pasta, "Cte", CTE_CANCELADA, valores, "1");
        assertTrue(retorno.contains(rejeicao), retorno);
    }

    @Test
    void statusSemResposta() throws Exception {

        String conf = configura(pasta, portaLivre(), "");

        String retorno = executa(pasta, "Nfe", NFE_AUTORIZADA, valores(conf), "1");
        assertTrue(retorno.contains("<cStat>999</cStat><xMotivo>java.net.ConnectException"), retorno);
        assertTrue(log(pasta, NFE_AUTORIZADA).contains("Erro##java.net.ConnectException"));

        retorno = executa(pasta, "Cte", CTE_CANCELADA, valores(conf), "1");
        assertTrue(retorno.contains("<cStat>999</cStat><xMotivo>java.net.ConnectException"), retorno);
    }

    @Test
    void statusIlegivel() throws Exception {

        // An HTTPS server with the stand-in's certificate whose answer holds no status element.
        KeyStore servidor = KeyStore.getInstance("PKCS12");
        servidor.load(Files.newInputStream(Paths.get("stubs/sefaz-servidor.p12")), "senhastub".toCharArray());
        KeyManagerFactory chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        chaves.init(servidor, "senhastub".toCharArray());
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(chaves.getKeyManagers(), null, null);
        HttpsServer pagina = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pagina.setHttpsConfigurator(new HttpsConfigurator(contexto));
        pagina.createContext("/", troca -> {
            byte[] corpo = "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        pagina.start();
        String endereco = "https://localhost:" + pagina.getAddress().getPort() + "/";
        String conf = configura(pasta, porta, "NfeStatusServico.35=" + endereco + "\nCteStatusServico.35=" + endereco + "\n");

        try {
            String retorno = executa(pasta, "Nfe", NFE_AUTORIZADA, valores(conf), "1");
            assertTrue(retorno.contains("<cStat>999</cStat><xMotivo>Serviço NFE Indisponível SEFAZ SP</xMotivo>"), retorno);

            retorno = executa(pasta, "Cte", CTE_CANCELADA, valores(conf), "1");
            assertTrue(retorno.contains("<cStat>999</cStat><xMotivo>Serviço CTe Indisponível SEFAZ VIRTUAL SP (SVSP)</xMotivo>"), retorno);
        } finally {
            pagina.stop(0);
        }
    }

    @Test
    void contingenciaSvcAn() throws Exception {

        String morto = "https://localhost:" + portaLivre() + "/";
        String conf = configura(pasta, porta, "NfeStatusServico.35=" + morto + "\nNfeConsultaProtocolo.35=" + morto + "\n");

        String retorno = executa(pasta, "Nfe", NFE_AUTORIZADA, valores(conf), "6");
        assertTrue(retorno.contains("<cStat>100</cStat>"), retorno);
    }

    @Test
    void parametros() throws Exception {

        String conf = configura(pasta, porta, "");
        Map<Integer, String> valores = valores(conf + "\r\n&#0;");
        valores.put(6, "v6\t\u0000&#0;");
        valores.put(9, "stubs/certificado-a1.p12&#0;\n");

        String retorno = executa(pasta, "Nfe", NFE_AUTORIZADA, valores, "1");
        assertTrue(retorno.contains("<cStat>100</cStat>"), retorno);

        // readXmlParam's index-to-param mapping, as main copies the values.
        assertEquals(conf, MainValida.cPastaConf);
        assertEquals("stubs/certificado-a1.p12", MainValida.CaminhoCert);
        String[] lidos = { MainValida.DeCriptocEpCodigo, MainValida.DeCriptocEstabCodigo, MainValida.DeCriptocPastaSalvaXml,
                MainValida.DeCriptocPastaErro, MainValida.DeCriptohost, MainValida.DeCriptouser, MainValida.DeCriptopassword,
                MainValida.DeCriptoTipoCertif, MainValida.DeCriptoTipoMail, MainValida.DeCriptoServerProxy,
                MainValida.DeCriptoPortaProxy, MainValida.DeCriptoUserProxy, MainValida.DeCriptoSenhaProxy };
        assertEquals("[v1, v2, v3, v4, v6, v7, v8, v12, v14, v16, v17, v18, v19]", java.util.Arrays.toString(lidos));
        assertEquals("senhaa1", MainValida.SenhaCertif);
        assertEquals("N", MainValida.UsaProxy);
    }

    @Test
    void parametroVazio() throws Exception {

        Map<Integer, String> valores = valores(configura(pasta, porta, ""));
        valores.put(6, "");

        PrintStream saidaOriginal = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(saida, true));
        try {
            assertThrows(NullPointerException.class, () -> executa(pasta, "Nfe", NFE_AUTORIZADA, valores, "1"));
        } finally {
            System.setOut(saidaOriginal);
        }

        String retorno = Files.readString(pasta.resolve(NFE_AUTORIZADA + ".xml"));
        assertTrue(retorno.contains("<cStat>999</cStat><xMotivo>java.lang.NullPointerException"), retorno);
        // Logged before IniciaLOG, so on standard output.
        assertTrue(saida.toString().contains("Erro##java.lang.NullPointerException"), saida.toString());
    }
}
