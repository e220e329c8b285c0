/*
 * Checks whether the SEFAZ service for an NFe or CTe key is running and, if it is, queries that
 * key's situation, leaving the result as an XML return file named after the key. main reads six
 * positional arguments and pulls Base64 settings from a parameter XML file through readXmlParam.
 * descriptoGrafaArquivo decodes those settings, and main then sets or clears the HTTPS proxy
 * system properties before running the status query and the key query. All state is held in static
 * fields shared with the helpers, so the order matters: arguments first, then every readXmlParam
 * call, then decoding, then the copies into the working fields, and only then any query. The
 * helpers and the fallbacks in main write a retStatus document with ChaveDoc, cStat and xMotivo to
 * cPastaReturn/chaveDanfe.xml, deleting any earlier file of that name, so within a run the last
 * write wins.
 */
package zalriTix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Has no instance state: every field is static and read by main and by the helpers, which take
 * chaveDanfe and cPastaReturn from here to build the return file path.
 */
public class MainValida {
                    
    /**
     * Shared logger. main opens it with IniciaLOG once the settings are read and closes it with
     * FinalizaLOG on each normal return; the helpers append lines through GeraLog.
     */
    static PrintArqValida Log = new PrintArqValida();
    
    /**
     * Decoded settings filled by descriptoGrafaArquivo, Base64-decoded and with control characters
     * and the text &#0; removed. main copies the certificate, config folder, mail type and proxy
     * values into the working fields below.
     */
    static String DeCriptohost = null;
    static String DeCriptouser = null;
    static  String DeCriptopassword = null;
    static  String DeCriptocPastaSalvaXml = null;
    static String DeCriptoTipoCertif = null;
    static String DeCriptoSenhaCertif = null;
    static  String DeCriptoCaminhoCert = null;
    static  String DeCriptocPastaErro = null;
    static  String DeCriptocPastaConf = null;
    static  String DeCriptocEpCodigo = null;
    static  String DeCriptocEstabCodigo = null;
    static  String DeCriptocIdFeder = null;
    static String DeCriptoTipoMail = null;
    static String DeCriptoUsaProxy= null;
    static String DeCriptoServerProxy = null;
    static String DeCriptoPortaProxy = null;
    static String DeCriptoUserProxy = null;
    static String DeCriptoSenhaProxy = null;

    //----------------------------//
    static String Criptohost = null;
    /**
     * Raw setting text as readXmlParam returns it, still Base64-encoded; each one pairs with the
     * DeCripto field that has the same suffix.
     */
    static String Criptouser = null;
    static String Criptopassword = null;
    static String CriptocPastaSalvaXml = null;
    static String CriptoTipoCertif = null;
    static String CriptoSenhaCertif = null;
    static String CriptoCaminhoCert = null;
    static String CriptocPastaErro = null;
    static String CriptocPastaConf = null;
    static String CriptocEpCodigo = null;
    static String CriptocEstabCodigo = null;
    static String CriptocIdFeder = null;
    static String CriptoTipoMail = null;
    static String CriptoUsaProxy = null;
    static String CriptoServerProxy = null;
    static String CriptoPortaProxy = null;
    static String CriptoUserProxy = null;
    static String CriptoSenhaProxy = null;
    
    /**
     * First argument. Only the exact, case-sensitive text Nfe selects the NFe branch in main and
     * the retConsStatServ element in readXmlFromStringDesc; anything else, for example nfe, counts
     * as CTe.
     */
    static String cTipoArq = null;
    static String serieDanfe = null;
    /**
     * Document key from the third argument. Its first two characters choose the fallback message,
     * and it names the return file and goes into every ChaveDoc.
     */
    static String chaveDanfe = null;
    static String SenhaCertif =  null; 
    static String CaminhoCert  = null; 
    static String NomeArq = null;
    /**
     * First two characters of chaveDanfe, compared as text against the fixed two-digit codes in
     * the 999 fallbacks of main.
     */
    static String cUFExtenso = null;
    /**
     * Parameter file from the fourth argument. When its last name element is exactly null,
     * readXmlParam returns null for every selector.
     */
    static File XmlParam = null;
    static String cPastaConf = null;
    static String SitNfe = null;
    /**
     * cStat taken from the service status reply. Only the text 107 lets the key query run; any
     * other value is parsed as an integer to choose between the two 999 paths.
     */
    static String StatusServico = null;
    static String SitCte = null;
    /**
     * Raw reply text of the most recent query. It holds the status reply first and is then
     * overwritten by the key reply when the key query runs.
     */
    static String contRetorno = null;
    /**
     * Folder that receives the return file, and also the folder given to the logger, from the
     * fifth argument.
     */
    static String cPastaReturn = null;
    /**
     * Sixth argument parsed with Integer.parseInt, so non-numeric text throws before any setting
     * is read. Only the NFe status and key classes receive it.
     */
    static Integer TipoEmissao = null;
    static String TipoEmail = null;
    static String UsaProxy = null;
    static String ServerProxy = null;
    static String PortaProxy = null;
    static String UserProxy = null;
    static String SenhaProxy = null;
    
    /**
     * Arguments are positional: type, series, key, parameter file, return folder and emission
     * type. A missing trailing argument leaves its field null. Checked exceptions from
     * readXmlParam, from the helpers and from the file writes propagate out of main without
     * closing the log.
     */
    public static void main(String[] args) throws Exception {
        
        // Arguments past the sixth match no index and are ignored.
        for (int i = 0; i < args.length; i++) {

            if (i==0) cTipoArq = args[i];                
            if (i==1) serieDanfe = args[i];                
            if (i==2) chaveDanfe = args[i];
            if (i==3) XmlParam = new File(args[i]);
            if (i==4) cPastaReturn = args[i];
            if (i==5) TipoEmissao = Integer.parseInt(args[i]);


        } 
                    
           
                // Each call parses the parameter file again. The numbers are readXmlParam
                // selectors, not tag numbers: selector 1 reads param_6 and selector 4 reads
                // param_3.
                Criptohost = MainValida.readXmlParam(XmlParam,1);
                Criptouser = MainValida.readXmlParam(XmlParam,2);
                Criptopassword = MainValida.readXmlParam(XmlParam,3);
                CriptocPastaSalvaXml = MainValida.readXmlParam(XmlParam,4);
                CriptoTipoCertif = MainValida.readXmlParam(XmlParam,5);
                CriptoSenhaCertif = MainValida.readXmlParam(XmlParam,6);
                CriptoCaminhoCert = MainValida.readXmlParam(XmlParam,7);
                CriptocPastaErro = MainValida.readXmlParam(XmlParam,8);
                CriptocPastaConf = MainValida.readXmlParam(XmlParam,9);
                CriptocEpCodigo = MainValida.readXmlParam(XmlParam,10);
                CriptocEstabCodigo = MainValida.readXmlParam(XmlParam,11);
                // Selector 13 reads param_13. No call here passes selector 12.
                CriptocIdFeder = MainValida.readXmlParam(XmlParam,13);
                CriptoTipoMail = MainValida.readXmlParam(XmlParam,14);
                CriptoUsaProxy = MainValida.readXmlParam(XmlParam,15);
                CriptoServerProxy = MainValida.readXmlParam(XmlParam,16);
                CriptoPortaProxy = MainValida.readXmlParam(XmlParam,17);
                CriptoUserProxy = MainValida.readXmlParam(XmlParam,18);
                CriptoSenhaProxy = MainValida.readXmlParam(XmlParam,19);
                
                // Must follow every readXmlParam call above, because it decodes the Cripto fields
                // those calls fill. The null passed in is its ignored args parameter.
                descriptoGrafaArquivo(null);
                
                // These working copies are what the query setters below receive; the other decoded
                // settings are not passed on from main.
                SenhaCertif = DeCriptoSenhaCertif; 
                CaminhoCert  = DeCriptoCaminhoCert;
                cPastaConf = DeCriptocPastaConf;
                TipoEmail = DeCriptoTipoMail;
                UsaProxy = DeCriptoUsaProxy;
                ServerProxy = DeCriptoServerProxy;
                PortaProxy = DeCriptoPortaProxy;
                UserProxy = DeCriptoUserProxy;
                SenhaProxy = DeCriptoSenhaProxy;

                // Comes after the parameter reads, so a GeraLog call made by getTagValue while a
                // setting was being read happens before the log is opened.
                Log.IniciaLOG(cPastaReturn, chaveDanfe);   
                
               // Only the exact text S turns the proxy on, and a null UsaProxy throws
               // NullPointerException here. System.setProperty rejects a null value, so with S all
               // four proxy values must be present in the parameter file.
               if (UsaProxy.equals("S")){
                    
                    System.setProperty("https.proxyHost", ServerProxy);
                    System.setProperty("https.proxyPort", PortaProxy);
                    System.setProperty("https.proxyUser", UserProxy);
                    System.setProperty("https.proxyPassword", SenhaProxy);
                    
                    
               }else{
                    // Removes any https proxy values already present in this JVM, including ones
                    // given with -D on the command line.
                    System.clearProperty("https.proxyHost");
                    System.clearProperty("https.proxyPort");
                    System.clearProperty("https.proxyUser");
                    System.clearProperty("https.proxyPassword");
                                  
                }
                
                // Any cTipoArq other than the exact text Nfe takes this CTe branch. For example,
                // both CTe and nfe end up here.
                if (chaveDanfe == null || !"Nfe".equals(cTipoArq) ){
                    
                    // substring(0,2) needs a key of at least two characters, otherwise it throws
                    // StringIndexOutOfBoundsException. A key starting 35 gives 35.
                    cUFExtenso = chaveDanfe.substring(0,2);
                    
                    // Configured through its setters, then queried through the static
                    // ConsultaSituacao. The reply is either XML text, which is parsed below, or
                    // the word Error.
                    StatusServCTeValida ConsultaStatusCTe = new StatusServCTeValida();
                    ConsultaStatusCTe.setChaveCTE(chaveDanfe);
                    ConsultaStatusCTe.setSenhaCertificado(SenhaCertif);
                    ConsultaStatusCTe.setCaminhoCertificado(CaminhoCert);
                    ConsultaStatusCTe.setSerieCTE(serieDanfe);
                    ConsultaStatusCTe.setPastaConfig(cPastaConf);
                    ConsultaStatusCTe.setDadosProxy(UsaProxy,ServerProxy,PortaProxy, UserProxy, SenhaProxy);
                    ConsultaStatusCTe.setPastaReturn(cPastaReturn);
                    // The return folder is given to this status query and to the NFe one, but not
                    // to the key queries.
                    contRetorno = StatusServCTeValida.ConsultaSituacao(null);
                    
                    /*
                      Consulta o retorno do arquivo de status para validar se
                      está ou não operacional
                    
                    */
                    
                    if("Error".equals(contRetorno)){
                        
                        // The exact reply Error ends the run here after closing the log; main
                        // writes no return file on this path.
                        Log.FinalizaLOG("");
                        return;
                        
                    }

                    // Reads cStat from the last retConsStatServCte element. If the reply cannot be
                    // parsed, the helper writes a 999 file with the exception text and returns
                    // null; the null then reaches the fallback below, which replaces that file
                    // with the fixed message.
                    StatusServico = readXmlFromStringStatusCte(contRetorno);
                    
                                        
                    // Se a SEFAZ estiver operacional consulta a chave recebida
                    
                    if ("107".equals(StatusServico) ){
                        
                        // Runs only for status 107. readXmlFromStringCTe then writes the return
                        // file with the key reply's own cStat and xMotivo, and its result goes
                        // into SitCte.
                        ValidaChaveCTe ConsultaCTe = new ValidaChaveCTe();
                        ConsultaCTe.setChaveCTE(chaveDanfe);
                        ConsultaCTe.setSerieCTE(serieDanfe);
                        ConsultaCTe.setSenhaCertificado(SenhaCertif);
                        ConsultaCTe.setCaminhoCertificado(CaminhoCert);
                        ConsultaCTe.setPastaConfig(cPastaConf);
                        ConsultaCTe.setDadosProxy(UsaProxy,ServerProxy,PortaProxy, UserProxy, SenhaProxy);
                        // Unlike the status query, this key query gets no return folder through a
                        // setter.
                        contRetorno = ValidaChaveCTe.ConsultaSituacaoCTe(null);
                        
                        /*
                          Da chave consultada sera extraida a situação do CTe e
                          tratada depois no sistema que chamou o validador.
                        */
                        
                        SitCte = readXmlFromStringCTe(contRetorno);
                        
                        
                   }else{
                        
                        // Se o retorno for erro entao gera log.
                        
                        // A reply without a readable status (null) counts as unavailable.
                        if(StatusServico != null && Integer.parseInt(StatusServico)>=200){
                            
                            // Reached for a numeric status of 200 or more. The reply's own xMotivo
                            // is written under cStat 999, and GeraLog receives the value the
                            // helper returns, which may be null. A non-numeric cStat makes the
                            // parseInt in the condition throw out of main.
                            Log.GeraLog(readXmlFromStringDesc(contRetorno));
                            
                        }else{

                            // Codes below 200 other than 107, and a missing status, get a fixed 999
                            // file. Its xMotivo names the unavailable SEFAZ, chosen by cUFExtenso.
                            StringBuilder xmlStatConsulta = new StringBuilder();
                            // Same retStatus layout that the helpers write, with cStat fixed at
                            // 999 and xMotivo chosen from the key prefix.
                            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                            xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                            xmlStatConsulta.append("<RetornoStatus>"); 
                            xmlStatConsulta.append("<ChaveDoc>"); 
                            xmlStatConsulta.append(chaveDanfe);
                            xmlStatConsulta.append("</ChaveDoc>"); 
                            xmlStatConsulta.append("<cStat>");
                            xmlStatConsulta.append("999");
                            xmlStatConsulta.append("</cStat>");
                            xmlStatConsulta.append("<xMotivo>");
                            
                            // The checks are separate ifs, not else-if. None of the code lists
                            // overlap, so at most one message is appended. A prefix in none of
                            // them, such as 15, leaves xMotivo empty and logs nothing.
                            if (cUFExtenso.equals("31")){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ MG");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ MG");
                            }
                            
                            // Prefix 35 writes the SVSP text into the file, but the log line names
                            // SEFAZ SP, so the file and the log differ for this prefix.
                            if (cUFExtenso.equals("35")){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ VIRTUAL SP (SVSP)");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ SP");
                            }
                            
                            if (cUFExtenso.equals("43")){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ RS");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ RS");                          
                            }

                            if (cUFExtenso.equals("51")){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ MT");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ MT");                          
                            }

                            if (cUFExtenso.equals("50")){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ MS");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ MS");                          
                            }
                            
                            if (cUFExtenso.equals("41")){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ PR");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ PR");                          
                            }
                            
                            // These three prefixes share the SVSP message that prefix 35 writes.
                            if (cUFExtenso.equals("26") || cUFExtenso.equals("14") ||
                                       cUFExtenso.equals("16") ){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ VIRTUAL SP (SVSP)");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ VIRTUAL SP (SVSP)");     
                            }
    
                            // Fifteen prefixes map to the SVRS message; for example, a key
                            // starting 42 gets it.
                            if (cUFExtenso.equals("27") || cUFExtenso.equals("13") ||
                                       cUFExtenso.equals("29") || cUFExtenso.equals("23") ||
                                       cUFExtenso.equals("32") || cUFExtenso.equals("52") ||
                                       cUFExtenso.equals("21") || cUFExtenso.equals("25") ||
                                       cUFExtenso.equals("22") || cUFExtenso.equals("33") ||
                                       cUFExtenso.equals("24") || cUFExtenso.equals("11") ||
                                       cUFExtenso.equals("42") || cUFExtenso.equals("28") ||
                                       cUFExtenso.equals("17")){
                                xmlStatConsulta.append("Serviço CTe Indisponível SEFAZ VIRTUAL RS (SVRS)");
                                Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ VIRTUAL RS (SVRS)");     
                            }
                            
                            xmlStatConsulta.append("</xMotivo>");
                            xmlStatConsulta.append("</RetornoStatus>");
                            xmlStatConsulta.append("</retStatus>");

                            // The path is built with a forward slash; folder /ret and key 3512
                            // give /ret/3512.xml, the same name every writer in this class uses.
                            File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

                            // isFile keeps a directory with that name from being deleted. An
                            // earlier file, including one a helper wrote during this run, is
                            // removed before the write.
                            if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                                returnStatConsulta.delete();                        
                            }

                            // print writes the builder's text, and the file is complete only once
                            // close has flushed it.
                            FileWriter writer = new FileWriter(returnStatConsulta);
                            PrintWriter saida = new PrintWriter(writer);
                            saida.print(xmlStatConsulta);
                            saida.close();            
                            writer.close(); 
                           
                        }
                        
                    }
                    
                    
                   
                }else{

                    // Reached only when cTipoArq is exactly Nfe. The prefix is taken the same way
                    // as in the CTe branch.
                    cUFExtenso = chaveDanfe.substring(0,2);
                    
                    // Unlike the CTe status query, this one also receives TipoEmissao through
                    // setTpEmissao.
                    StatusServNFeValida ConsultaStatus = new StatusServNFeValida();
                    ConsultaStatus.setChaveNFE(chaveDanfe);
                    ConsultaStatus.setSenhaCertificado(SenhaCertif);
                    ConsultaStatus.setCaminhoCertificado(CaminhoCert);
                    ConsultaStatus.setSerieNFE(serieDanfe);
                    ConsultaStatus.setTpEmissao(TipoEmissao);
                    ConsultaStatus.setPastaConfig(cPastaConf);
                    ConsultaStatus.setDadosProxy(UsaProxy,ServerProxy,PortaProxy, UserProxy, SenhaProxy);
                    ConsultaStatus.setPastaReturn(cPastaReturn);
                    // Returns either the reply XML text or the word Error, which is handled just
                    // below.
                    contRetorno = StatusServNFeValida.ConsultaSituacao(null);
                    
                    /*
                      Consulta o retorno do arquivo de status para validar se
                      está ou não operacional
                    */
                    
                    if("Error".equals(contRetorno)){
                        
                        // The exact reply Error closes the log and ends the run; main writes no
                        // return file on this path.
                        Log.FinalizaLOG("");
                        return;
                        
                    }

                    // Parses retConsStatServ, the NFe element name, after trimming the reply. On a
                    // parse failure it writes a 999 file and returns null, and the fallback below
                    // then overwrites that file with the fixed message.
                    StatusServico = readXmlFromStringStatus(contRetorno);
                    
                    // Se a SEFAZ estiver operacional consulta a chave recebida
                    
                    if ("107".equals(StatusServico) ){
                        
                        // Runs only for status 107. readXmlFromString writes the return file with
                        // the key reply's cStat and xMotivo, and its result goes into SitNfe.
                        ValidaChaveNFe ConsultaNFe = new ValidaChaveNFe();
                        ConsultaNFe.setChaveNFE(chaveDanfe);
                        ConsultaNFe.setSerieNFE(serieDanfe);
                        ConsultaNFe.setTpEmissao(TipoEmissao);
                        ConsultaNFe.setSenhaCertificado(SenhaCertif);
                        ConsultaNFe.setCaminhoCertificado(CaminhoCert);
                        ConsultaNFe.setPastaConfig(cPastaConf);
                        ConsultaNFe.setDadosProxy(UsaProxy,ServerProxy,PortaProxy, UserProxy, SenhaProxy);
                        // Gets the same setter values as the status query, except the return
                        // folder.
                        contRetorno = ValidaChaveNFe.ConsultaSituacao(null);
                        
                        /*
                          Da chave consultada sera extraida a situação da NFE e
                          tratada depois no sistema que chamou o validador.
                        */
                        
                        SitNfe = readXmlFromString(contRetorno);
                        
                                
                    }else{
                        
                        /* 
                           Se o retorno for erro entao gera log.
                        */

                        if(StatusServico != null && Integer.parseInt(StatusServico)>=200){
                            
                            // Reached for a numeric status of 200 or more, the same rule as the
                            // CTe branch. A non-numeric cStat throws NumberFormatException out of
                            // main.
                            Log.GeraLog(readXmlFromStringDesc(contRetorno));
                            
                        }else{
                            

                            // NFe fallback with the same layout as the CTe one but its own prefix
                            // table. For example, prefix 29 gives the SEFAZ BA text here but the
                            // SVRS text in the CTe branch.
                            StringBuilder xmlStatConsulta = new StringBuilder();
                            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                            xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                            xmlStatConsulta.append("<RetornoStatus>"); 
                            xmlStatConsulta.append("<ChaveDoc>"); 
                            xmlStatConsulta.append(chaveDanfe);
                            xmlStatConsulta.append("</ChaveDoc>"); 
                            xmlStatConsulta.append("<cStat>");
                            xmlStatConsulta.append("999");
                            xmlStatConsulta.append("</cStat>");
                            xmlStatConsulta.append("<xMotivo>");
                            
                            // Independent ifs again, and the lists do not overlap. A prefix in
                            // none of them, such as 18, leaves xMotivo empty and logs nothing.
                            if (cUFExtenso.equals("13")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ AM");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ AM");
                            }
                            
                            if (cUFExtenso.equals("29") ){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ BA");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ BA");
                            }
                            
                            if (cUFExtenso.equals("23") ){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ CE");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ CE");                          
                            }

                            if (cUFExtenso.equals("52")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ GO");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ GO");                          
                            }
                            
                            if (cUFExtenso.equals("31")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ MG");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ MG");                          
                            }
                            
                            if (cUFExtenso.equals("50")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ MS");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ MS");     
                            }
                            
                            if (cUFExtenso.equals("51")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ MT");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ MT");     
                            }
                            
                            if (cUFExtenso.equals("26")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ PE");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ PE");     
                            }
                            
                            if (cUFExtenso.equals("41")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ PR");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ PR");     
                            }
                            
                            if (cUFExtenso.equals("43")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ RS");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ RS");     
                            }
                            
                            if (cUFExtenso.equals("35")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ SP");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ SP");     
                            }
                            
                            // Three prefixes share the SVAN message in the NFe table.
                            if (cUFExtenso.equals("21") || cUFExtenso.equals("15") ||
                                       cUFExtenso.equals("22") ){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ VIRTUAL AMBIENTE NACIONAL (SVAN)");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ VIRTUAL AMBIENTE NACIONAL (SVAN)");     
                            }
    
                            // Thirteen prefixes map to the SVRS message in the NFe table; for
                            // example, a key starting 53 gets it.
                            if (cUFExtenso.equals("32") || cUFExtenso.equals("12") ||
                                       cUFExtenso.equals("27") || cUFExtenso.equals("16") ||
                                       cUFExtenso.equals("53") || cUFExtenso.equals("25") ||
                                       cUFExtenso.equals("33") || cUFExtenso.equals("11") ||
                                       cUFExtenso.equals("14") || cUFExtenso.equals("42") ||
                                       cUFExtenso.equals("28") || cUFExtenso.equals("17") ||
                                       cUFExtenso.equals("24")){
                                xmlStatConsulta.append("Serviço NFE Indisponível SEFAZ VIRTUAL RS (SVRS)");
                                Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ VIRTUAL RS (SVRS)");     
                            }
                            
                            xmlStatConsulta.append("</xMotivo>");
                            xmlStatConsulta.append("</RetornoStatus>");
                            xmlStatConsulta.append("</retStatus>");

                            // Same path rule as the CTe branch: the folder, a slash, the key and
                            // .xml.
                            File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

                            if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                                returnStatConsulta.delete();                        
                            }

                            // The builder's text reaches the file when close flushes the
                            // PrintWriter.
                            FileWriter writer = new FileWriter(returnStatConsulta);
                            PrintWriter saida = new PrintWriter(writer);
                            saida.print(xmlStatConsulta);
                            saida.close();            
                            writer.close(); 
                            
                        }
                        
                    }
                                
                }
                
                // Every path that neither returned on Error nor threw ends here.
                Log.FinalizaLOG("");           
    }

    /**
     * Takes xMotivo from the last retConsStatServ element (retConsStatServCte on a CTe run, that is
     * any type but Nfe) and writes it, with status 999, into the
     * return file, then returns it. If no element or tag is found, xMotivo stays null and is
     * written as the text null. On any failure it writes the exception text instead, logs it, and
     * returns whatever xMotivo was read before the failure.
     */
    private static String readXmlFromStringDesc(String contRetorno) throws ParserConfigurationException, SAXException, IOException{

        // Stays null unless a matching element yields xMotivo. Both the success path and the catch
        // return it.
        String cMotivoOFF = null;
         
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // With namespaces on, getElementsByTagName still matches the tag name as written, so an
        // unprefixed element in a default namespace is found.
        dbf.setNamespaceAware(true);
        
        // Everything from setFeature on is inside the try, so a parser that rejects the feature, a
        // null reply and malformed XML all end in the catch.
        try{
        
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // Trimming lets a reply with whitespace before its XML declaration parse, since a
            // declaration must start the document.
            ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8"));

            Document strXML = db.parse(is);
            // The element name follows cTipoArq, which matches the branch main chose, because both
            // tests use the same exact Nfe comparison.
            NodeList nlConsulta = strXML.getElementsByTagName("Nfe".equals(cTipoArq) ? "retConsStatServ" : "retConsStatServCte");

            // With several matching elements, xMotivo from the last one is kept.
            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

               Node nNode = nlConsulta.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                   Element eElement = (Element) nNode;
                   
                   // A missing or empty xMotivo makes getTagValue write its own 999 file and
                   // return null; the write below then replaces that file.
                   cMotivoOFF = getTagValue("xMotivo", eElement);

                } 
            }                

            StringBuilder xmlStatConsulta = new StringBuilder();
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlStatConsulta.append("<RetornoStatus>"); 
            xmlStatConsulta.append("<ChaveDoc>"); 
            xmlStatConsulta.append(chaveDanfe);
            xmlStatConsulta.append("</ChaveDoc>"); 
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append(cMotivoOFF);
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
            xmlStatConsulta.append("</retStatus>");

            // Overwrites whatever return file exists, including one that getTagValue wrote during
            // this call.
            File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

            if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                returnStatConsulta.delete();                        
            }

            FileWriter writer = new FileWriter(returnStatConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlStatConsulta);
            saida.close();            
            writer.close(); 

            // The caller logs this value, so a null here reaches GeraLog as null.
            return cMotivoOFF;
                   
         } catch (Exception e) {
            
            
            // Same layout with the exception's toString as xMotivo, replacing any file written
            // before the failure.
            StringBuilder xmlStatConsulta = new StringBuilder();
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlStatConsulta.append("<RetornoStatus>"); 
            xmlStatConsulta.append("<ChaveDoc>"); 
            xmlStatConsulta.append(chaveDanfe);
            xmlStatConsulta.append("</ChaveDoc>"); 
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append(e.toString());
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
            xmlStatConsulta.append("</retStatus>");

            File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

            if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                returnStatConsulta.delete();                        
            }

            FileWriter writer = new FileWriter(returnStatConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlStatConsulta);
            saida.close();            
            writer.close(); 
            
            // The exception text and the method name are logged as two separate lines.
            Log.GeraLog(e.toString());       
            Log.GeraLog("Função readXmlFromStringDesc");
             

             // Returns the xMotivo read before the failure, or null if the failure came first.
             return cMotivoOFF;

        }
    	
    }
    
    /**
     * Returns cStat from the last retConsStatServ element of an NFe status reply, or null if none
     * is found. It writes a return file only on failure, with 999 and the exception text, and logs
     * that with the prefix Erro####. Only the factory creation and setNamespaceAware come before
     * the try, so a null reply is caught and reported rather than thrown.
     */
    private static String readXmlFromStringStatus(String contRetorno) throws ParserConfigurationException, SAXException, IOException{

        // Null unless a retConsStatServ element with a cStat child is found.
        String cStatus = null;
         
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();


        dbf.setNamespaceAware(true);
        
        // The feature setting, builder creation, trim and parse all sit inside the try, so any of
        // them failing ends in the catch below.
        try{
        
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // The trim lets leading whitespace before the XML declaration parse.
            ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8"));

            Document strXML = db.parse(is);
            // A reply with no retConsStatServ element gives an empty list, and the method returns
            // null without writing a file.
            NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");

            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

               Node nNode = nlConsulta.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                   Element eElement = (Element) nNode;

                   // A missing cStat tag makes getTagValue write a 999 file and return null; this
                   // method then returns null, and main replaces that file with its fallback.
                   cStatus = getTagValue("cStat", eElement);


                } 
            }       
            
            // On success this method writes no file, so the return file comes later from main or
            // from the key parser.
            return cStatus;
                    
         } catch (Exception e) {
            
             
            // Builds the 999 layout with the exception's toString as xMotivo.
            StringBuilder xmlStatConsulta = new StringBuilder();
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlStatConsulta.append("<RetornoStatus>"); 
            xmlStatConsulta.append("<ChaveDoc>"); 
            xmlStatConsulta.append(chaveDanfe);
            xmlStatConsulta.append("</ChaveDoc>"); 
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append(e.toString());
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
            xmlStatConsulta.append("</retStatus>");

            File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

            if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                returnStatConsulta.delete();                        
            }

            FileWriter writer = new FileWriter(returnStatConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlStatConsulta);
            saida.close();            
            writer.close(); 
            
            // Logged with four # signs, unlike the two used by getTagValue.
            Log.GeraLog("Erro####"+e.toString());
             // Returns the cStat read before the failure, or null.
             return cStatus;

        }
    	
    }
    
    /**
     * Reads one parameter and parses the whole file again on every call, so main parses it once
     * per value. A file named null yields null. Any exception, including one from a null cArquivo
     * or an unreadable or malformed file, is thrown on as an IOException.
     */
    public static String readXmlParam(File cArquivo, int iTipo) throws IOException{
            
        // Any exception inside, including getName on a null file or a missing or malformed file,
        // is rewrapped so callers see only IOException.
        try{

                // Compares only the file's last name element, so a path such as conf/null also
                // yields null.
                if(!"null".equals(cArquivo.getName())){

                    // Not namespace aware, unlike some of the reply parsers, so tags are matched
                    // by their plain names.
                    DocumentBuilderFactory dbFactory =
                    DocumentBuilderFactory.newInstance();
                    // Bloqueia DOCTYPE para evitar entidades externas
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(cArquivo);

                   // normalize merges adjacent text nodes, so getTagValue, which reads only the
                   // first child node, gets the whole value.
                   doc.getDocumentElement().normalize();

                   // Settings are child tags of ttDadosXMLLoader. Each known selector returns from
                   // the first such element and never looks at later ones.
                   NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");

                   for (int temp = 0; temp < nList.getLength(); temp++){

                      Node nNode = nList.item(temp);

                      if (nNode.getNodeType() == Node.ELEMENT_NODE){

                         Element eElement = (Element) nNode;

                         // Selectors map to tags out of numeric order; for example, 7 reads
                         // param_9 and 10 reads param_1. A selector outside 1 to 19 matches no
                         // case, so the loop runs on and the method falls through to null.
                         switch(iTipo){
                
                            case 1:
                                //host   
                                return MainValida.getTagValue("param_6", eElement);
                                
                            case 2:
                                //user
                                return MainValida.getTagValue("param_7", eElement);
                                
                            case 3:
                                 //password
                                return MainValida.getTagValue("param_8", eElement);
                                
                            case 4:
                                //cPastaSalvaXml
                                return MainValida.getTagValue("param_3", eElement);
                                
                            case 5:
                                //TipoCertif
                                return MainValida.getTagValue("param_12", eElement);
                                
                            case 6:
                                //SenhaCertif
                                return MainValida.getTagValue("param_11", eElement);
                                
                            case 7:   
                                //CaminhoCert
                                return MainValida.getTagValue("param_9", eElement);
                                
                            case 8:
                                //cPastaErro
                                return MainValida.getTagValue("param_4", eElement);
                                
                            case 9:
                                //cPastaConf
                                return MainValida.getTagValue("param_5", eElement);
                                
                            case 10:
                                //cEpCodigo
                                return MainValida.getTagValue("param_1", eElement);
                                                                
                            case 11:
                                //cEstabCodigo
                                return MainValida.getTagValue("param_2", eElement);
                                
                            case 12:
                                // Selector 12 reads param_10 and has no label here.
                                return MainValida.getTagValue("param_10", eElement);
                                
                            case 13:                                                    
                                //cIdFeder
                                return MainValida.getTagValue("param_13", eElement);  
                                                                
                            case 14:                                                    
                                //cTipoMail
                                return MainValida.getTagValue("param_14", eElement); 
                                
                            case 15:                                                    
                                //cUsaProxy
                                return MainValida.getTagValue("param_15", eElement);
                                
                            case 16:                                                     
                                //cServerProxy
                                return MainValida.getTagValue("param_16", eElement);
                                
                            case 17:                                                    
                                //cPortaProxy
                                return MainValida.getTagValue("param_17", eElement);
                                
                            case 18:                                                    
                                //cUserProxy
                                return MainValida.getTagValue("param_18", eElement);
                                
                            case 19:                                                    
                                //cSenhaProxy
                                return MainValida.getTagValue("param_19", eElement);
                        }                              
                    }
                } 
            }else{          
                    // A parameter file named null yields null for every selector, which
                    // descriptoGrafaArquivo then receives.
                    return null;           
            }
        }catch (Exception e){
            // The original exception is kept as the cause.
            throw new IOException(e);
        }
	// Reached when no ttDadosXMLLoader element exists or the selector matches no case.
	return null;		
    }  
    
    /**
     * Returns the node value of the first child of the first descendant element named sTag,
     * searching the whole subtree, not just direct children. A missing or empty tag throws inside,
     * and the catch writes a 999 return file with the exception text to
     * cPastaReturn/chaveDanfe.xml, logs it with Erro##, and returns null. During readXmlParam
     * those two fields already hold the arguments. An IOException while writing that file escapes.
     */
    private static String getTagValue(String sTag, Element eElement) throws IOException{

        // Stays null when the read fails.
        String cRetorno = null;
        
        try{
        
            // item(0) is null when the tag does not exist, so the chained call throws
            // NullPointerException, which the catch handles.
            NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();

            // Only the first child node is read; for <a>x<b/>y</a> the result is x. An empty tag
            // has no child, so nValue is null and the next line throws.
            Node nValue = nlList.item(0);

            // If the first child is an element, its node value is null, which is returned without
            // any exception.
            cRetorno = nValue.getNodeValue();
                    
        }catch (Exception e) {
            
            // Same 999 layout used elsewhere, with the exception's toString, for example a
            // NullPointerException message, as xMotivo.
            StringBuilder xmlStatConsulta = new StringBuilder();
            xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            xmlStatConsulta.append("<RetornoStatus>"); 
            xmlStatConsulta.append("<ChaveDoc>"); 
            xmlStatConsulta.append(chaveDanfe);
            xmlStatConsulta.append("</ChaveDoc>"); 
            xmlStatConsulta.append("<cStat>");
            xmlStatConsulta.append("999");
            xmlStatConsulta.append("</cStat>");
            xmlStatConsulta.append("<xMotivo>");
            xmlStatConsulta.append(e.toString());
            xmlStatConsulta.append("</xMotivo>");
            xmlStatConsulta.append("</RetornoStatus>");
            xmlStatConsulta.append("</retStatus>");

            File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

            if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                returnStatConsulta.delete();                        
            }

            FileWriter writer = new FileWriter(returnStatConsulta);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlStatConsulta);
            saida.close();            
            writer.close(); 
            
            // Logged before returning, and callers go on as if the value were simply null.
            Log.GeraLog("Erro##"+e.toString());
               
         }
	 // Null on failure, or the text read from the tag.
	 return cRetorno;
    }

    /**
     * Reads cStat and xMotivo from the last retConsSitNFe element, writes them into the return
     * file, logs Retorno##key##cStat##xMotivo and returns cStat for SitNfe. A missing tag leaves
     * its value null, and it is written as the text null. The factory, builder and byte conversion
     * come before the try, so a configuration failure or a null reply propagates without writing a
     * file. A failure inside the try writes a 999 file with the exception text and returns
     * whatever cStat was read.
     */
    private static String readXmlFromString(String contRetorno) throws ParserConfigurationException, SAXException, IOException{

        // Both stay null unless a retConsSitNFe element supplies them.
        String cStatus = null;
        String cMotivo = null;
            
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Comments are dropped, and coalescing turns CDATA into ordinary text merged with its
            // neighbours, so getTagValue's first-child read sees the full value.
            dbf.setIgnoringComments(true);
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setCoalescing(true);
            dbf.setExpandEntityReferences(true);
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // Not trimmed, unlike the NFe status parser; the reply text is encoded as UTF-8 before
            // parsing.
            ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
            
            try{
               
                Document strXML = db.parse(is);

                // This factory is not namespace aware, so the name is matched as written; a
                // prefixed element such as x:retConsSitNFe is not found.
                NodeList nlConsulta = strXML.getElementsByTagName("retConsSitNFe");

                // With several matching elements, the values from the last one are kept.
                for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

                   Node nNode = nlConsulta.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                       Element eElement = (Element) nNode;

                       // Each missing tag makes getTagValue write its own 999 file, and the write
                       // below replaces it.
                       cStatus = getTagValue("cStat", eElement);
                       cMotivo = getTagValue("xMotivo", eElement);
                    } 
                }                

                 StringBuilder xmlStatConsulta = new StringBuilder();
                 xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                 xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                 xmlStatConsulta.append("<RetornoStatus>"); 
                 xmlStatConsulta.append("<ChaveDoc>"); 
                 xmlStatConsulta.append(chaveDanfe);
                 xmlStatConsulta.append("</ChaveDoc>"); 
                 xmlStatConsulta.append("<cStat>");
                 // The reply's own cStat is written here, not a fixed 999.
                 xmlStatConsulta.append(cStatus);
                 xmlStatConsulta.append("</cStat>");
                 xmlStatConsulta.append("<xMotivo>");
                 xmlStatConsulta.append(cMotivo);
                 xmlStatConsulta.append("</xMotivo>");
                 xmlStatConsulta.append("</RetornoStatus>");
                 xmlStatConsulta.append("</retStatus>");

                 // Overwrites any earlier return file for this key, including the status-query
                 // files.
                 File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

                 if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                     returnStatConsulta.delete();                        
                 }

                 FileWriter writer = new FileWriter(returnStatConsulta);
                 PrintWriter saida = new PrintWriter(writer);
                 saida.print(xmlStatConsulta);
                 saida.close();            
                 writer.close(); 

                // Fields are separated by ##, and a missing value appears as null.
                Log.GeraLog("Retorno##"+chaveDanfe+"##"+cStatus+"##"+cMotivo);

                // Main stores this in SitNfe.
                return cStatus;
                        
            } catch (Exception e) {

                // Same layout with cStat 999 and the exception's toString as xMotivo.
                StringBuilder xmlStatConsulta = new StringBuilder();
                xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                xmlStatConsulta.append("<RetornoStatus>"); 
                xmlStatConsulta.append("<ChaveDoc>"); 
                xmlStatConsulta.append(chaveDanfe);
                xmlStatConsulta.append("</ChaveDoc>"); 
                xmlStatConsulta.append("<cStat>");
                xmlStatConsulta.append("999");
                xmlStatConsulta.append("</cStat>");
                xmlStatConsulta.append("<xMotivo>");
                xmlStatConsulta.append(e.toString());
                xmlStatConsulta.append("</xMotivo>");
                xmlStatConsulta.append("</RetornoStatus>");
                xmlStatConsulta.append("</retStatus>");

                File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

                if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                    returnStatConsulta.delete();                        
                }

                FileWriter writer = new FileWriter(returnStatConsulta);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlStatConsulta);
                saida.close();            
                writer.close(); 
                
                // Logged with the Erro## prefix used by getTagValue.
                Log.GeraLog("Erro##"+e.toString());
                 // Returns the cStat read before the failure, or null.
                 return cStatus;

            }
    }
    
    /**
     * Same flow as the NFe key parser but for retConsSitCTe, using a default factory with no
     * comment, whitespace or coalescing options. A value split by a CDATA section or a comment
     * yields only its first part; for example, <cStat>1<!--x-->00</cStat> gives 1. As in the NFe
     * version, setup and byte conversion run before the try, so a null reply throws out to main.
     */
    private static String readXmlFromStringCTe(String contRetorno) throws ParserConfigurationException, SAXException, IOException{

        // Both stay null unless a retConsSitCTe element supplies them.
        String cStatus = null;
        String cMotivo = null;
            
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder db = dbf.newDocumentBuilder();
            
            // Not trimmed; the text is encoded as UTF-8 before parsing.
            ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
            
            try{
               
                Document strXML = db.parse(is);

                // Matched by plain name, since the factory is not namespace aware.
                NodeList nlConsulta = strXML.getElementsByTagName("retConsSitCTe");

                for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

                   Node nNode = nlConsulta.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                       Element eElement = (Element) nNode;

                       // Values from the last matching element win, and a missing tag leaves null
                       // plus a getTagValue file that the write below replaces.
                       cStatus = getTagValue("cStat", eElement);
                       cMotivo = getTagValue("xMotivo", eElement);
                    } 
                }                

                 StringBuilder xmlStatConsulta = new StringBuilder();
                 xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                 xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                 xmlStatConsulta.append("<RetornoStatus>"); 
                 xmlStatConsulta.append("<ChaveDoc>"); 
                 xmlStatConsulta.append(chaveDanfe);
                 xmlStatConsulta.append("</ChaveDoc>"); 
                 xmlStatConsulta.append("<cStat>");
                 xmlStatConsulta.append(cStatus);
                 xmlStatConsulta.append("</cStat>");
                 xmlStatConsulta.append("<xMotivo>");
                 xmlStatConsulta.append(cMotivo);
                 xmlStatConsulta.append("</xMotivo>");
                 xmlStatConsulta.append("</RetornoStatus>");
                 xmlStatConsulta.append("</retStatus>");

                 // Same path as every other writer, so this replaces any status-query file for the
                 // key.
                 File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

                 if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                     returnStatConsulta.delete();                        
                 }

                 FileWriter writer = new FileWriter(returnStatConsulta);
                 PrintWriter saida = new PrintWriter(writer);
                 saida.print(xmlStatConsulta);
                 saida.close();            
                 writer.close(); 

                // Same Retorno## log format as the NFe key parser.
                Log.GeraLog("Retorno##"+chaveDanfe+"##"+cStatus+"##"+cMotivo);

                // Main stores this in SitCte.
                return cStatus;
                        
            } catch (Exception e) {

                // Catch path: cStat 999 and the exception's toString as xMotivo.
                StringBuilder xmlStatConsulta = new StringBuilder();
                xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                xmlStatConsulta.append("<RetornoStatus>"); 
                xmlStatConsulta.append("<ChaveDoc>"); 
                xmlStatConsulta.append(chaveDanfe);
                xmlStatConsulta.append("</ChaveDoc>"); 
                xmlStatConsulta.append("<cStat>");
                xmlStatConsulta.append("999");
                xmlStatConsulta.append("</cStat>");
                xmlStatConsulta.append("<xMotivo>");
                xmlStatConsulta.append(e.toString());
                xmlStatConsulta.append("</xMotivo>");
                xmlStatConsulta.append("</RetornoStatus>");
                xmlStatConsulta.append("</retStatus>");

                File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

                if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                    returnStatConsulta.delete();                        
                }

                FileWriter writer = new FileWriter(returnStatConsulta);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlStatConsulta);
                saida.close();            
                writer.close(); 
                
                // Logged with the Erro## prefix.
                Log.GeraLog("Erro##"+e.toString());
                 // Returns the cStat read before the failure, or null.
                 return cStatus;

            }

    }
    
    /**
     * CTe counterpart of readXmlFromStringStatus. It returns cStat from the last
     * retConsStatServCte element, or null if none is found. The factory is not namespace aware and
     * the reply is not trimmed. The factory, builder and byte conversion come before the try, so a
     * null reply throws NullPointerException out to main; failures inside the try write a 999 file
     * and log it with Erro####.
     */
    private static String readXmlFromStringStatusCte(String contRetorno) throws ParserConfigurationException, SAXException, IOException{

        // Null unless a retConsStatServCte element with a cStat child is found.
        String cStatus = null;
         
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // Runs before the try, so a null reply leaves the method by exception with no file
            // written.
            ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));

            try{    
                Document strXML = db.parse(is);
                // A reply with no such element returns null without writing a file, and main's
                // fallback then writes the 999 message.
                NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");

                for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

                   Node nNode = nlConsulta.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                       Element eElement = (Element) nNode;

                       // A missing cStat makes getTagValue write a 999 file, and main's fallback
                       // later replaces it.
                       cStatus = getTagValue("cStat", eElement);
                       
                    } 
                }       

                // No file is written on success; main or the key parser writes it afterwards.
                return cStatus;
                        
            } catch (Exception e) {

                // Builds the 999 layout with the exception's toString as xMotivo.
                StringBuilder xmlStatConsulta = new StringBuilder();
                xmlStatConsulta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                xmlStatConsulta.append("<retStatus versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                xmlStatConsulta.append("<RetornoStatus>"); 
                xmlStatConsulta.append("<ChaveDoc>"); 
                xmlStatConsulta.append(chaveDanfe);
                xmlStatConsulta.append("</ChaveDoc>"); 
                xmlStatConsulta.append("<cStat>");
                xmlStatConsulta.append("999");
                xmlStatConsulta.append("</cStat>");
                xmlStatConsulta.append("<xMotivo>");
                xmlStatConsulta.append(e.toString());
                xmlStatConsulta.append("</xMotivo>");
                xmlStatConsulta.append("</RetornoStatus>");
                xmlStatConsulta.append("</retStatus>");

                File returnStatConsulta = new File(cPastaReturn+"/"+chaveDanfe+".xml");

                if (returnStatConsulta.exists() && returnStatConsulta.isFile()){
                    returnStatConsulta.delete();                        
                }
                
                FileWriter writer = new FileWriter(returnStatConsulta);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlStatConsulta);
                saida.close();            
                writer.close(); 

                // Same four-# prefix as the NFe status parser.
                Log.GeraLog("Erro####"+e.toString());

                 // Returns the cStat read before the failure, or null.
                 return cStatus;

            }

    }

     /**
      * Copies every Cripto field into its DeCripto counterpart through Base64Coder.decodeString.
      * It then strips all control characters (\p{Cc} covers tab, CR, LF and NUL) and finally the
      * literal text &#0;, which has no regex metacharacters and so matches as written. For
      * example, a decoded "porta\n&#0;" ends as "porta". Each Cripto field decoded here is
      * dereferenced, so all of them must be non-null before this runs. A decoded value can never
      * keep a tab or line break.
      */
     public static void descriptoGrafaArquivo(String[] args) throws IOException{
               
        //host
        DeCriptohost = Base64Coder.decodeString(Criptohost);
        //user
        DeCriptouser = Base64Coder.decodeString(Criptouser);
        //password
        DeCriptopassword = Base64Coder.decodeString(Criptopassword);
        //cPastaSalvaXml
        DeCriptocPastaSalvaXml = Base64Coder.decodeString(CriptocPastaSalvaXml);
        //TipoCertif
        DeCriptoTipoCertif = Base64Coder.decodeString(CriptoTipoCertif);
        //SenhaCertif
        DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif);
        //CaminhoCert
        DeCriptoCaminhoCert = Base64Coder.decodeString(CriptoCaminhoCert);
        //cPastaErro
        DeCriptocPastaErro = Base64Coder.decodeString(CriptocPastaErro);
        //cPastaConf
        DeCriptocPastaConf = Base64Coder.decodeString(CriptocPastaConf);
        //cEpCodigo
        DeCriptocEpCodigo = Base64Coder.decodeString(CriptocEpCodigo);
        //cEstabCodigo
        DeCriptocEstabCodigo = Base64Coder.decodeString(CriptocEstabCodigo);
        //cTipoMail
        DeCriptoTipoMail = Base64Coder.decodeString(CriptoTipoMail);
        //cUsaProxy
        DeCriptoUsaProxy = Base64Coder.decodeString(CriptoUsaProxy);
        //cServerProxy
        DeCriptoServerProxy = Base64Coder.decodeString(CriptoServerProxy);
        //cPortaProxy
        DeCriptoPortaProxy = Base64Coder.decodeString(CriptoPortaProxy);
        //cUserProxy
        DeCriptoUserProxy = Base64Coder.decodeString(CriptoUserProxy);
        //cSenhaProxy
        DeCriptoSenhaProxy = Base64Coder.decodeString(CriptoSenhaProxy);
        
        //host
        DeCriptohost = DeCriptohost.replaceAll("\\p{Cc}", "");
        //user
        DeCriptouser = DeCriptouser.replaceAll("\\p{Cc}", "");
        //password
        DeCriptopassword = DeCriptopassword.replaceAll("\\p{Cc}", "");
        //cPastaSalvaXml
        DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("\\p{Cc}", "");
        //TipoCertif
        DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("\\p{Cc}", "");
        //SenhaCertif
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
        //CaminhoCert
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");  
        //cPastaErro
        DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("\\p{Cc}", "");
        //cPastaConf
        DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("\\p{Cc}", "");
        //cEpCodigo
        DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("\\p{Cc}", "");
        //cEstabCodigo
        DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("\\p{Cc}", "");
        //cTipoMail
        DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("\\p{Cc}", "");  
        //cUsaProxy
        DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("\\p{Cc}", "");  
        //cServerProxy
        DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("\\p{Cc}", "");
        //cPortaProxy
        DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("\\p{Cc}", "");  
        //cUserProxy
        DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("\\p{Cc}", "");
        //cSenhaProxy
        DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");
        
        //host
        DeCriptohost = DeCriptohost.replaceAll("&#0;", "");
        //user
        DeCriptouser = DeCriptouser.replaceAll("&#0;", "");
        //password
        DeCriptopassword = DeCriptopassword.replaceAll("&#0;", "");
        //cPastaSalvaXml
        DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("&#0;", "");
        //TipoCertif
        DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("&#0;", "");
        //SenhaCertif
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
        //CaminhoCert
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");  
        //cPastaErro
        DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("&#0;", "");
        //cPastaConf
        DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("&#0;", "");
        //cEpCodigo
        DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("&#0;", "");
        //cEstabCodigo
        DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("&#0;", "");
        //cTipoMail
        DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("&#0;", "");  
        //cUsaProxy
        DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("&#0;", "");  
        //cServerProxy
        DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("&#0;", "");
        //cPortaProxy
        DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("&#0;", "");  
        //cUserProxy
        DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("&#0;", "");
        //cSenhaProxy
        DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("&#0;", "");
               
    }
    
}
