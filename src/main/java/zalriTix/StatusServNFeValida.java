/*
 * Same flow as the CT-e status client, but for NF-e 4.00: the state code travels inside the body
 * instead of a SOAP header, and the stored emission type can send the request to a contingency
 * address. ChaveNFE, TpEmissao and PastaReturn must be set first.
 */
package zalriTix;

import java.io.IOException;

/**
 * NFe status service (NfeStatusServico, layout 4.00) for the key's state. main reads
 * retConsStatServ from the answer.
 */
public class StatusServNFeValida extends WebServiceSefaz {

    static String ChaveNFE = null;
    static String SerieNFE = null;
    static Integer TpEmissao = null;
    static String PastaReturn = null;

    public void setChaveNFE(String chave) {
        ChaveNFE = chave;
    }

    public void setSerieNFE(String serie) {
        SerieNFE = serie;
    }

    public void setTpEmissao(Integer tpEmissao) {
        TpEmissao = tpEmissao;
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
            String cUF = ChaveNFE.substring(0, 2);

            String corpo = "<nfeDadosMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4\">"
                    + "<consStatServ versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                    + "<tpAmb>1</tpAmb><cUF>" + cUF + "</cUF><xServ>STATUS</xServ>"
                    + "</consStatServ></nfeDadosMsg>";

            // The empty header makes EnviaSoap leave out soap12:Header; TpEmissao 6 or 7 replaces
            // NfeStatusServico.35 with NfeStatusServico.SVC-AN or NfeStatusServico.SVC-RS.
            return EnviaSoap(Endereco("NfeStatusServico", cUF, TpEmissao), "", corpo);

        } catch (Exception e) {

            // If writing the return file itself throws, that IOException leaves the method before
            // Falha logs anything.
            GravaRetornoErro(ChaveNFE, PastaReturn, e);
            return Falha(e);
        }
    }
}
