/*
 * Builds a CT-e status request from the first two digits of the stored key and posts it through
 * the shared EnviaSoap. The setters only fill static fields, so ChaveCTE and PastaReturn must be
 * set before ConsultaSituacao runs. Unlike the key query, a failure here also leaves a 999 return
 * file in PastaReturn.
 */
package zalriTix;

import java.io.IOException;

/**
 * CTe status service (CteStatusServico, layout 3.00) for the key's state, given in the SOAP
 * header. main reads retConsStatServCte from the answer.
 */
public class StatusServCTeValida extends WebServiceSefaz {

    /**
     * Static, so the value set through any instance is the one ConsultaSituacao reads.
     */
    static String ChaveCTE = null;
    static String SerieCTE = null;
    static String PastaReturn = null;

    public void setChaveCTE(String chave) {
        ChaveCTE = chave;
    }

    public void setSerieCTE(String serie) {
        SerieCTE = serie;
    }

    public void setPastaReturn(String pasta) {
        PastaReturn = pasta;
    }

    /**
     * Returns the whole SOAP answer. On any failure it writes the 999 return file, logs Erro## and
     * returns Error.
     */
    public static String ConsultaSituacao(String[] args) throws IOException {

        try {
            // For a key starting 3526, cUF is 35, so the header carries <cUF>35</cUF> and the
            // address is looked up under CteStatusServico.35; a null or one-character key throws
            // here and ends in the catch.
            String cUF = ChaveCTE.substring(0, 2);
            String wsdl = "http://www.portalfiscal.inf.br/cte/wsdl/CteStatusServico";

            String cabecalho = "<cteCabecMsg xmlns=\"" + wsdl + "\"><cUF>" + cUF + "</cUF>"
                    + "<versaoDados>3.00</versaoDados></cteCabecMsg>";
            String corpo = "<cteDadosMsg xmlns=\"" + wsdl + "\">"
                    + "<consStatServCte versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">"
                    + "<tpAmb>1</tpAmb><xServ>STATUS</xServ>"
                    + "</consStatServCte></cteDadosMsg>";

            // No emission type is passed, so CT-e never switches to the SVC addresses.
            return EnviaSoap(Endereco("CteStatusServico", cUF, null), cabecalho, corpo);

        } catch (Exception e) {

            GravaRetornoErro(ChaveCTE, PastaReturn, e);
            return Falha(e);
        }
    }
}
