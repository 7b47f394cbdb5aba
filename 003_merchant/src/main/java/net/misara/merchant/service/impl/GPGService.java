/*
 * Runs a shell script through sh with the given arguments in an optional working directory and
 * logs each line of its standard output. Failures, including a missing workspace argument, are
 * printed and swallowed, so callers get no sign that the script failed.
 */
package net.misara.merchant.service.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GPGService {

    private static final Logger logger = LoggerFactory.getLogger(GPGService.class);

    /**
     * The elements of evnp become command-line arguments, not environment variables.
     * Runtime.exec(String) splits the joined command on whitespace, so an argument containing a
     * space becomes several arguments.
     */
    public void callScript(String script, String[] evnp, String... workspace) {
        try {
            StringBuilder cmd = new StringBuilder();
            cmd.append("sh "+ script);
            for(int i = 0;i < evnp.length;i++) {
                cmd.append(" "+ evnp[i]);
            }
            File dir = null;
            // Only the first workspace value is used. A call with no workspace makes workspace[0]
            // throw ArrayIndexOutOfBoundsException, which the catch below swallows.
            if (workspace[0] != null) {
                dir = new File(workspace[0]);
                logger.info(workspace[0]);
            }
            // A null environment inherits this process's environment. Reading to end of stream
            // waits until the script closes its output; standard error is not read and the exit
            // code is not checked.
            Process process = Runtime.getRuntime().exec(cmd.toString(), null, dir);
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = input.readLine()) != null) {
                logger.info(line);
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example runs that encode and then decode a file, with relative input and output paths under
     * one workspace directory.
     */
    public static void main(String[] args) throws Exception {
        GPGService gpgService = new GPGService();
        //encode example
        String[] evnp1 = {"./files/195852931DD.181010.110116.234416", "./out/195852931DD.181010.110116.234416.CON.gpg"};
        gpgService.callScript("gpg_encode.sh", evnp1, "/mnt/data/apps/");

        //decode example
        String[] evnp2 = {"./bank/195852931DD.181010.110116.234416.RPT.gpg", "./bank/195852931DD.181010.110116.234416.RPT.gpg.txt"};
        gpgService.callScript("gpg_decode.sh", evnp2, "/mnt/data/apps/");

    }

}
