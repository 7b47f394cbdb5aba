/*
 * Exchanges files with a remote SFTP server using a fixed private key, and builds and sends an
 * outgoing bank file. Task takes the bank file response from AppPaymentController, writes its
 * head, body lines and tail to a local file, has GPGService run an encode script on it and uploads
 * the resulting .gpg file. Upload, download and listing each open and close their own SSH session,
 * and system.env chooses between the staging and regular remote folders.
 */
package net.misara.merchant.service.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.List;

import net.misara.merchant.controller.payment.NotifyController;
import net.misara.merchant.controller.payment.app.AppPaymentController;
import net.misara.merchant.controller.payment.app.response.AppBankFileResponse;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.TransportException;

import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class BNZService {

    private static final Logger logger = LoggerFactory.getLogger(BNZService.class);
    /**
     * Only the exact value "staging" switches the remote folders to the cvs-prefixed ones; every
     * other value uses ./from and ./to.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;
    @Autowired
    GPGService gpgService;
    @Autowired
    NotifyController notifyController;
    @Autowired
    AppPaymentController appPaymentController;

    @Autowired
    private TransactionOrderMapper transactionOrderMapper;

    /**
     * Uploads a local file into the remote "from" folder. Connection and transfer errors are
     * printed and thrown on, so a failed upload reaches the caller.
     */
    void uploadFile(String locatoin) throws IOException {
        final SSHClient client = new SSHClient();
        // Host keys come from the user's known_hosts file, so connect rejects a server whose key
        // is not listed there.
        client.loadKnownHosts();
        String keyPassword = "<key-password>";
        String username = "<sftp-username>";
        // Register the BouncyCastle provider used for loading the private key.
        Security.addProvider(new BouncyCastleProvider());

        try {

            // Security.addProvider leaves an already installed provider in place and returns -1,
            // so repeated calls register BouncyCastle once; loadKeys then reads the
            // password-protected key.
            KeyProvider loadedKey = client.loadKeys("/mnt/data/apps/id_rsa",
                    keyPassword);
            client.connect("ftg.bnz.co.nz", 60022);
            client.authPublickey(username, loadedKey);
        } catch (Exception e) {
            // This block lies outside the try whose finally disconnects, so it disconnects itself;
            // precise rethrow lets the caught Exception satisfy the throws IOException clause,
            // since the try body throws only IOException and unchecked types.
            e.printStackTrace();
            client.disconnect();
            throw e;
        }

        try {
            SFTPClient sftp = client.newSFTPClient();
            try {
                // With system.env "staging" the file goes to ./cvs/from, otherwise to ./from.
                if (SYSTEM_ENV.equals("staging")) {

                    sftp.put(new FileSystemFile(locatoin), "./cvs/from");
                } else {
                    sftp.put(new FileSystemFile(locatoin), "./from");
                }
            } finally {
                sftp.close();
            }
        } catch (UserAuthException e) {
            // These sshj exceptions are IOException subtypes, so they must come before the
            // IOException catch; all three print and rethrow.
            e.printStackTrace();
            throw e;
        } catch (TransportException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            client.disconnect();
        }
    }

    /**
     * Saves remote file fileName into path + fileName, joined with no separator, so path must end
     * in one: "dir/" and "a.rpt" give "dir/a.rpt". Errors are printed, not thrown, so a normal
     * return does not prove the file arrived.
     */
    void downloadFile(String fileName, String path) throws IOException {

        final SSHClient client = new SSHClient();
        client.loadKnownHosts();
        String keyPassword = "<key-password>";
        String username = "<sftp-username>";
        // Register the BouncyCastle provider used for loading the private key.
        Security.addProvider(new BouncyCastleProvider());

        try {

            KeyProvider loadedKey = client.loadKeys("/mnt/data/apps/id_rsa",
                    keyPassword);
            client.connect("ftg.bnz.co.nz", 60022);
            client.authPublickey(username, loadedKey);
        } catch (Exception e) {
            // A failed connect or login is only printed; the SFTP step still runs and any failure
            // there is caught below.
            e.printStackTrace();
        }

        try {
            SFTPClient sftp = client.newSFTPClient();
            try {

                System.out.print("try t download the file:" + fileName);
                if (SYSTEM_ENV.equals("staging")) {
                    // For fileName "a.rpt", staging reads ./cvs/to/a.rpt and other environments
                    // read ./to/a.rpt.
                    sftp.get("./cvs/to/" + fileName, new FileSystemFile(path + fileName));
                } else {
                    sftp.get("./to/" + fileName, new FileSystemFile(path + fileName));
                }
            } finally {
                sftp.close();
            }
        } catch (UserAuthException e) {
            e.printStackTrace();
        } catch (TransportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.disconnect();
        }
    }

    /**
     * Lists the remote to folder for the current environment and prints the entries; errors are
     * printed, not thrown.
     */
    List<String> getFiles() throws IOException {

        final SSHClient client = new SSHClient();
        client.loadKnownHosts();
        String keyPassword = "<key-password>";
        String username = "<sftp-username>";
        // Register the BouncyCastle provider used for loading the private key.
        Security.addProvider(new BouncyCastleProvider());

        try {

            KeyProvider loadedKey = client.loadKeys("/mnt/data/apps/id_rsa",
                    keyPassword);
            client.connect("ftg.bnz.co.nz", 60022);
            client.authPublickey(username, loadedKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SFTPClient sftp = client.newSFTPClient();
            try {
                List<RemoteResourceInfo> remoteResourceInfos = sftp.ls(SYSTEM_ENV.equals("staging") ? "./cvs/to/" : "./to/");
                System.out.print(remoteResourceInfos);
            } finally {
                sftp.close();
            }
        } catch (UserAuthException e) {
            e.printStackTrace();
        } catch (TransportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.disconnect();
        }
        return null;
    }

    void Task() {

        logger.info("start to load dd order");

        // The body is cast to AppBankFileResponse without a check; any other body type throws
        // ClassCastException, which is not caught here.
        ResponseEntity<?> responseEntity = appPaymentController.bankFile(null);
        AppBankFileResponse response = (AppBankFileResponse) responseEntity.getBody();
        // Nothing is written or uploaded unless the response has code 0 and at least one body
        // line.
        if (response != null && response.code == 0 && response.getBody() != null && response.getBody().size() > 0)
        {
            // Every part ends with CRLF and a blank line follows the tail: head "H", body
            // ["A","B"] and tail "T" give "H\r\nA\r\nB\r\nT\r\n\r\n".
            StringBuilder sb = new StringBuilder();
            sb.append(response.getHead());
            sb.append("\r\n");
            for (int i = 0; i < response.getBody().size(); i++) {
                sb.append(response.getBody().get(i));
                sb.append("\r\n");
            }
            sb.append(response.getTail());
            sb.append("\r\n");
            sb.append("\r\n");
            logger.info(sb.toString());

            // getBytes with no charset argument uses the platform default encoding.
            byte[] sourceByte = sb.toString().getBytes();
            if (null != sourceByte) {
                try {
                    String fileName = "/mnt/data/apps/files/" + response.getFileName();
                    File file = new File(fileName);/*定义数据写入目标路径，使用File类创建文件*/
                    if (!file.exists()) {/*如果文件不存在，则创建新的文件*/
                        // Parent folders are created first, so createNewFile does not fail on a
                        // missing directory.
                        File dir = new File(file.getParent());
                        dir.mkdirs();
                        file.createNewFile();
                    }

                    logger.info("file name: " + file.getAbsolutePath());

                    // An existing file of this name is truncated and overwritten.
                    FileOutputStream outStream = new FileOutputStream(file);/*创建一个向具有指定 name 的文件中写入数据的输出文件流*/
                    outStream.write(sourceByte);/*将一个 byte 数组中的全部字节写入此文件输出流*/
                    outStream.close();/*关闭此文件输出流并释放与此流有关的所有系统资源。*/

                    // These relative paths name the same files as the absolute write and upload
                    // paths when resolved against the directory passed to callScript.
                    String inputFile = "./files/" + response.getFileName();
                    // A response file name "X" becomes ./out/X.CON.gpg.
                    String outputFile = "./out/" + response.getFileName() + ".CON.gpg";

                    String[] evnp1 = {inputFile, outputFile};
                    gpgService.callScript("gpg_encode.sh", evnp1, "/mnt/data/apps/");

                    // Upload errors rethrown by uploadFile end up printed in the catch below, as
                    // do write and script failures.
                    uploadFile("/mnt/data/apps/out/" + response.getFileName() + ".CON.gpg");
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Runs a remote listing and one report download on a bare instance created outside the Spring
     * container.
     */
    public static void main(String args[]) throws IOException {
        BNZService bnzService = new BNZService();

        bnzService.getFiles();
        bnzService.downloadFile("<sftp-username>DD.181010.110116.234416.RPT.gpg", "/mnt/data/apps/bank/");
    }
}
