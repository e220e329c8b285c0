/*
 * Stand-in for the SEFAZ web services, which can't be reached from here: a small HTTPS server that
 * answers the NF-e status and key queries (layout 4.00) and the CT-e ones (layout 3.00) that the
 * validator's clients send. It is not part of the validator.
 *
 * Start it from the project folder:  java stubs/SefazStandIn.java <port>
 * (port 0 takes a free one). Once it listens it prints "SEFAZ stand-in na porta <port>".
 *
 * It reads stubs/sefaz-dados.properties (known keys with their situation, paralysed states) and
 * serves with the certificate in stubs/sefaz-servidor.p12, for localhost. A client certificate is
 * required and taken at the TLS level whatever it is; its validity dates are judged on the status
 * query.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SefazStandIn {

    static final char[] SENHA_SERVIDOR = "senhastub".toCharArray();

    static final Pattern MENSAGEM = Pattern.compile("<(consStatServCte|consStatServ|consSitNFe|consSitCTe)[ >]");

    static Properties dados = new Properties();
    static List<String> paralisados;

    public static void main(String[] args) throws Exception {

        try (InputStream arquivo = new FileInputStream("stubs/sefaz-dados.properties")) {
            dados.load(arquivo);
        }
        paralisados = Arrays.asList(dados.getProperty("paralisados", "").split(","));

        KeyStore servidor = KeyStore.getInstance("PKCS12");
        try (InputStream arquivo = new FileInputStream("stubs/sefaz-servidor.p12")) {
            servidor.load(arquivo, SENHA_SERVIDOR);
        }
        KeyManagerFactory chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        chaves.init(servidor, SENHA_SERVIDOR);

        // Accepts any client certificate chain, so an unknown or self-signed A1 passes the
        // handshake in this stub, unlike the real SEFAZ services, which accept only ICP-Brasil
        // chains.
        TrustManager aceitaQualquer = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] cadeia, String tipo) { }
            public void checkServerTrusted(X509Certificate[] cadeia, String tipo) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(chaves.getKeyManagers(), new TrustManager[] { aceitaQualquer }, null);

        HttpsServer sefaz = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        sefaz.setHttpsConfigurator(new HttpsConfigurator(contexto) {
            @Override
            public void configure(HttpsParameters parametros) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                parametros.setSSLParameters(ssl);
            }
        });

        sefaz.createContext("/", troca -> {
            String pedido = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher mensagem = MENSAGEM.matcher(pedido);
            if (!mensagem.find()) {
                troca.sendResponseHeaders(400, -1);
                troca.close();
                return;
            }
            X509Certificate cliente = (X509Certificate) ((HttpsExchange) troca).getSSLSession().getPeerCertificates()[0];
            byte[] resposta = responde(mensagem.group(1), pedido, cliente).getBytes(StandardCharsets.UTF_8);

            troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            troca.sendResponseHeaders(200, resposta.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(resposta);
            }
        });
        sefaz.start();

        System.out.println("SEFAZ stand-in na porta " + sefaz.getAddress().getPort());
    }

    /**
     * The answer to one message, named as the request with ret in front: retConsStatServ,
     * retConsSitNFe, retConsStatServCte or retConsSitCTe, inside a SOAP 1.2 envelope.
     */
    static String responde(String mensagem, String pedido, X509Certificate cliente) {

        boolean nfe = mensagem.equals("consStatServ") || mensagem.equals("consSitNFe");
        String documento = nfe ? "NF-e" : "CT-e";
        String cStat;
        String xMotivo;
        String cUF = "";

        if (mensagem.startsWith("consStatServ")) {
            cUF = valor(pedido, "cUF");
            try {
                // Validity dates are judged only on the status query in this stub; the real
                // services reject an expired transmitter certificate with 281 on the key query as
                // well.
                cliente.checkValidity();
                cStat = paralisados.contains(cUF) ? "108" : "107";
            } catch (CertificateException e) {
                cStat = "281";
            }
        } else {
            String chave = valor(pedido, nfe ? "chNFe" : "chCTe");
            if (!chave.matches("\\d{44}") || digito(chave) != chave.charAt(43)) {
                cStat = "236";
            } else {
                cStat = dados.getProperty(chave, "217");
            }
        }

        switch (cStat) {
            case "107": xMotivo = "Servi\u00e7o em Opera\u00e7\u00e3o"; break;
            case "108": xMotivo = "Servi\u00e7o Paralisado Momentaneamente (curto prazo)"; break;
            case "281": xMotivo = "Rejei\u00e7\u00e3o: Certificado Transmissor Data Validade"; break;
            case "236": xMotivo = "Rejei\u00e7\u00e3o: Chave de Acesso com d\u00edgito verificador inv\u00e1lido"; break;
            case "100": xMotivo = nfe ? "Autorizado o uso da NF-e" : "Autorizado o uso do CT-e"; break;
            case "101": xMotivo = "Cancelamento de " + documento + " homologado"; break;
            default: xMotivo = "Rejei\u00e7\u00e3o: " + documento + " n\u00e3o consta na base de dados da SEFAZ";
        }

        String retorno = "retC" + mensagem.substring(1);
        // The return element sits straight in the SOAP Body here, whereas the real services wrap
        // it in a result element of the service's WSDL namespace, such as nfeResultMsg for NF-e
        // 4.00.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<" + retorno + " versao=\"" + (nfe ? "4.00" : "3.00") + "\""
                + " xmlns=\"http://www.portalfiscal.inf.br/" + (nfe ? "nfe" : "cte") + "\">"
                + "<tpAmb>1</tpAmb><verAplic>STAND-IN</verAplic>"
                + "<cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo>"
                + (cUF.isEmpty() ? "" : "<cUF>" + cUF + "</cUF>")
                + "</" + retorno + "></soap:Body></soap:Envelope>";
    }

    /** Text of the first element named tag in the request, or empty. */
    static String valor(String pedido, String tag) {

        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(pedido);
        return m.find() ? m.group(1) : "";
    }

    /** Check digit of an access key: modulo 11 of its first 43 digits, weights 2 to 9 from the right. */
    static char digito(String chave) {

        int soma = 0;
        int peso = 2;
        for (int i = 42; i >= 0; i--) {
            soma += (chave.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return (char) ('0' + (resto < 2 ? 0 : 11 - resto));
    }
}
