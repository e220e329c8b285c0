/*
 * Timestamped log that falls back to standard output: GeraLog writes to the console until
 * IniciaLOG opens the file, and again after FinalizaLOG closes it, so the call order decides only
 * where a line lands, never whether it is written.
 */
package zalriTix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log behind MainValida.Log: one file per key in the return folder, for example return folder
 * /ret and key 3519 give /ret/3519.log. Each line starts with the date and time.
 */
public class PrintArqValida {

    /**
     * Null means no file is open; GeraLog and FinalizaLOG both branch on it.
     */
    private PrintWriter arqLog = null;

    /**
     * Opens <pasta>/<chave>.log for appending, so earlier runs for the same key stay in it.
     */
    public void IniciaLOG(String pasta, String chave) throws IOException {

        // The second true turns on autoflush, so each println reaches the file at once even if
        // FinalizaLOG is never called.
        arqLog = new PrintWriter(new FileWriter(new File(pasta, chave + ".log"), true), true);
    }

    /**
     * Writes texto as one line. Before IniciaLOG, or after FinalizaLOG, the line goes to standard
     * output, so nothing logged while the parameters are read is lost.
     */
    public void GeraLog(String texto) {

        String linha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " " + texto;

        if (arqLog == null) {
            System.out.println(linha);
        } else {
            arqLog.println(linha);
        }
    }

    /**
     * Writes texto unless it is empty, then closes the log.
     */
    public void FinalizaLOG(String texto) {

        if (texto != null && !texto.isEmpty()) {
            GeraLog(texto);
        }

        if (arqLog != null) {
            arqLog.close();
            // Reset so a later GeraLog goes to the console instead of to a closed writer, and a
            // second FinalizaLOG closes nothing.
            arqLog = null;
        }
    }
}
