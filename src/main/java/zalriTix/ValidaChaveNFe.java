/*
 * NF-e counterpart of the CT-e key query: no SOAP header, the key in chNFe, and the address chosen
 * from the key's state or from the emission type. Set ChaveNFE and TpEmissao before calling.
 */
package zalriTix;

/**
 * NFe key query (NfeConsultaProtocolo, layout 4.00). main reads retConsSitNFe from the answer.
 */
public class ValidaChaveNFe extends WebServiceSefaz {

    static String ChaveNFE = null;
    static String SerieNFE = null;
    static Integer TpEmissao = null;

    public void setChaveNFE(String chave) {
        ChaveNFE = chave;
    }

    public void setSerieNFE(String serie) {
        SerieNFE = serie;
    }

    public void setTpEmissao(Integer tpEmissao) {
        TpEmissao = tpEmissao;
    }

    /**
     * Returns the whole SOAP answer. On any failure it logs Erro## and returns Error.
     */
    public static String ConsultaSituacao(String[] args) {

        try {
            String corpo = "<nfeDadosMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeConsultaProtocolo4\">"
                    + "<consSitNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                    + "<tpAmb>1</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + ChaveNFE + "</chNFe>"
                    + "</consSitNFe></nfeDadosMsg>";

            // Key 3526 with TpEmissao 1 reads NfeConsultaProtocolo.35; with 6 it reads
            // NfeConsultaProtocolo.SVC-AN whatever the state. A null key was already concatenated
            // into corpo as text, so it only fails here, at substring.
            return EnviaSoap(Endereco("NfeConsultaProtocolo", ChaveNFE.substring(0, 2), TpEmissao), "", corpo);

        } catch (Exception e) {

            return Falha(e);
        }
    }
}
