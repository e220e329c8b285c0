/*
 * Every query follows one path: Endereco turns a service name and state into a URL from
 * webservices.properties, EnviaSoap builds a fresh TLS context from the A1 certificate and the
 * folder's cacerts and posts the envelope, and on an exception Falha, plus GravaRetornoErro for
 * status queries, reports it. Nothing is cached between calls: both files are reread on every
 * request, so PastaConfig, CaminhoCertificado and SenhaCertificado must be set before the first
 * query and may change between queries.
 */
package zalriTix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * What the four SEFAZ web-service clients share: the certificate, the configuration folder and the
 * proxy login that main hands them, the lookup of the service address and the HTTPS post of a
 * SOAP 1.2 message. The fields are static because main sets them on an instance and then calls
 * the static query of the class.
 */
class WebServiceSefaz {

    /**
     * A null password makes EnviaSoap throw NullPointerException before any connection is made.
     */
    static String SenhaCertificado = null;
    static String CaminhoCertificado = null;
    static String PastaConfig = null;
    /**
     * Only the exact string S turns the proxy login on; any other value, including null or a
     * lowercase s, leaves it off.
     */
    static String UsaProxy = null;
    static String UserProxy = null;
    static String SenhaProxy = null;

    public void setSenhaCertificado(String senha) {
        SenhaCertificado = senha;
    }

    public void setCaminhoCertificado(String caminho) {
        CaminhoCertificado = caminho;
    }

    public void setPastaConfig(String pasta) {
        PastaConfig = pasta;
    }

    /**
     * servidor and porta are not kept: main has already put them in https.proxyHost and
     * https.proxyPort, which every connection of the JVM follows.
     */
    public void setDadosProxy(String usa, String servidor, String porta, String usuario, String senha) {
        UsaProxy = usa;
        UserProxy = usuario;
        SenhaProxy = senha;
    }

    /**
     * Reads the address of servico from <config folder>/webservices.properties, under
     * servico.<cUF>. Emission type 6 takes servico.SVC-AN and 7 servico.SVC-RS instead; the CTe
     * clients pass no type. A missing address is an error.
     */
    static String Endereco(String servico, String cUF, Integer tpEmissao) throws IOException {

        Properties enderecos = new Properties();
        // Read on every lookup, so edits to the file apply from the next query; a missing file
        // throws FileNotFoundException, an IOException that the callers' catch handles.
        try (InputStream arquivo = new FileInputStream(new File(PastaConfig, "webservices.properties"))) {
            enderecos.load(arquivo);
        }

        String chave = servico + "." + cUF;
        // equals compares by value and is false for null, so the CT-e clients' null type always
        // keeps the state key: type 1 with state 35 gives servico.35, type 6 gives servico.SVC-AN.
        if (Integer.valueOf(6).equals(tpEmissao)) chave = servico + ".SVC-AN";
        if (Integer.valueOf(7).equals(tpEmissao)) chave = servico + ".SVC-RS";

        String url = enderecos.getProperty(chave);
        if (url == null) {
            throw new IOException("Endereço " + chave + " ausente em webservices.properties");
        }
        return url;
    }

    /**
     * Posts cabecalho (SOAP header content, may be empty) and corpo (body content) in a SOAP 1.2
     * envelope to url and returns the whole answer. The A1 certificate is the TLS client
     * certificate; <config folder>/cacerts (JKS) holds the servers that are trusted.
     */
    static String EnviaSoap(String url, String cabecalho, String corpo) throws Exception {

        // The certificate is reloaded from disk on each call; a wrong password fails in load,
        // before any network traffic.
        KeyStore certificado = KeyStore.getInstance("PKCS12");
        try (InputStream arquivo = new FileInputStream(CaminhoCertificado)) {
            certificado.load(arquivo, SenhaCertificado.toCharArray());
        }
        KeyManagerFactory chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks the private key inside the PKCS12 file, so the store and key
        // passwords must match.
        chaves.init(certificado, SenhaCertificado.toCharArray());

        // A trust store is read without its password; the password only checks its integrity.
        KeyStore cacerts = KeyStore.getInstance("JKS");
        try (InputStream arquivo = new FileInputStream(new File(PastaConfig, "cacerts"))) {
            cacerts.load(arquivo, null);
        }
        TrustManagerFactory confiaveis = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        confiaveis.init(cacerts);

        SSLContext contexto = SSLContext.getInstance("TLS");
        // This context is set on this one connection only, so the JVM's default SSL settings stay
        // untouched for other code.
        contexto.init(chaves.getKeyManagers(), confiaveis.getTrustManagers(), null);

        if ("S".equals(UsaProxy)) {
            // The JVM refuses Basic through a CONNECT tunnel unless this is cleared before its
            // first connection.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }

        // No Proxy is passed to openConnection, so the default selector applies https.proxyHost
        // and https.proxyPort here.
        HttpsURLConnection conexao = (HttpsURLConnection) new URL(url).openConnection();
        conexao.setSSLSocketFactory(contexto.getSocketFactory());

        if ("S".equals(UsaProxy)) {
            conexao.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Answering only proxy challenges keeps the proxy login from being sent to a
                    // server that asks for credentials.
                    if (getRequestorType() != RequestorType.PROXY) return null;
                    return new PasswordAuthentication(UserProxy, SenhaProxy.toCharArray());
                }
            });
        }

        conexao.setRequestMethod("POST");
        conexao.setDoOutput(true);
        // SOAP 1.2 uses the media type application/soap+xml rather than text/xml with a SOAPAction
        // header.
        conexao.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");

        StringBuilder envelope = new StringBuilder();
        envelope.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        envelope.append("<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        // The NF-e clients pass an empty header, so their envelope has only a Body; the CT-e
        // clients need the header for cUF and versaoDados.
        if (!cabecalho.isEmpty()) {
            envelope.append("<soap12:Header>").append(cabecalho).append("</soap12:Header>");
        }
        envelope.append("<soap12:Body>").append(corpo).append("</soap12:Body>");
        envelope.append("</soap12:Envelope>");

        try (OutputStream saida = conexao.getOutputStream()) {
            // Encoded as UTF-8 to match the charset declared in the XML prolog and in
            // Content-Type.
            saida.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an HTTP status of 400 or above, so an error answer
        // reaches the callers' catch instead of being returned.
        try (InputStream resposta = conexao.getInputStream()) {
            return new String(resposta.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * For the status clients: writes <pastaReturn>/<chave>.xml with status 999 and the exception
     * text, in MainValida's retStatus layout.
     */
    static void GravaRetornoErro(String chave, String pastaReturn, Exception e) throws IOException {

        StringBuilder xmlStatConsulta = new StringBuilder();
        xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        xmlStatConsulta.append("<RetornoStatus>");
        xmlStatConsulta.append("<ChaveDoc>").append(chave).append("</ChaveDoc>");
        xmlStatConsulta.append("<cStat>999</cStat>");
        xmlStatConsulta.append("<xMotivo>").append(e.toString()).append("</xMotivo>");
        xmlStatConsulta.append("</RetornoStatus>");
        xmlStatConsulta.append("</retStatus>");

        // Without the append flag FileWriter replaces any earlier <chave>.xml, so the file holds
        // only this failure.
        try (PrintWriter saida = new PrintWriter(new FileWriter(new File(pastaReturn, chave + ".xml")))) {
            saida.print(xmlStatConsulta);
        }
    }

    /**
     * Logs the failure as Erro##<exception> and returns the word main checks for.
     */
    static String Falha(Exception e) {

        // The text after Erro## is the exception's class name, followed by its message when it has
        // one.
        MainValida.Log.GeraLog("Erro##" + e.toString());
        return "Error";
    }
}
