/*
 * Asks for the situation of one CT-e key: its first two digits go into the header's cUF, the whole
 * key into chCTe in the body, and the answer comes back as raw SOAP text. Failures are only
 * logged; no return file is written here, unlike the status clients.
 */
package zalriTix;

/**
 * CTe key query (CteConsultaProtocolo, layout 3.00). main reads retConsSitCTe from the answer.
 */
public class ValidaChaveCTe extends WebServiceSefaz {

    static String ChaveCTE = null;
    static String SerieCTE = null;

    public void setChaveCTE(String chave) {
        ChaveCTE = chave;
    }

    public void setSerieCTE(String serie) {
        SerieCTE = serie;
    }

    /**
     * Returns the whole SOAP answer. On any failure it logs Erro## and returns Error.
     */
    public static String ConsultaSituacaoCTe(String[] args) {

        try {
            // A null key throws NullPointerException here, which the catch turns into the Error
            // result.
            String cUF = ChaveCTE.substring(0, 2);
            String wsdl = "http://www.portalfiscal.inf.br/cte/wsdl/CteConsulta";

            String cabecalho = "<cteCabecMsg xmlns=\"" + wsdl + "\"><cUF>" + cUF + "</cUF>"
                    + "<versaoDados>3.00</versaoDados></cteCabecMsg>";
            String corpo = "<cteDadosMsg xmlns=\"" + wsdl + "\">"
                    + "<consSitCTe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">"
                    + "<tpAmb>1</tpAmb><xServ>CONSULTAR</xServ><chCTe>" + ChaveCTE + "</chCTe>"
                    + "</consSitCTe></cteDadosMsg>";

            return EnviaSoap(Endereco("CteConsultaProtocolo", cUF, null), cabecalho, corpo);

        } catch (Exception e) {

            return Falha(e);
        }
    }
}
