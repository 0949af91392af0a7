/*
 * Creates, wraps and destroys the FTPClient objects of the commons-pool2 pool that FtpClientHelper
 * builds. It reads the server address and credentials from the Spring Environment each time it
 * makes a client.
 */
package y9.filestore.service.impl.ftp.pools;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.springframework.core.env.Environment;

/**
 * 生成连接池中的FTPClient：连接 y9.common.ftp.host:port，登录，被动模式，二进制传输
 *
 */
public class FtpClientFactory extends BasePooledObjectFactory<FTPClient> {
    private final Environment env;

    public FtpClientFactory(Environment env) {
        this.env = env;
    }

    @Override
    public FTPClient create() throws Exception {
        FTPClient ftpClient = new FTPClient();
        // The host is required, while the port falls back to FTP.DEFAULT_PORT when
        // y9.common.ftp.port is unset.
        ftpClient.connect(env.getRequiredProperty("y9.common.ftp.host"), env.getProperty("y9.common.ftp.port", Integer.class, FTP.DEFAULT_PORT));
        if (!ftpClient.login(env.getRequiredProperty("y9.common.ftp.username"), env.getRequiredProperty("y9.common.ftp.password"))) {
            // Disconnects before throwing, so a refused login leaves no open control connection
            // and the pool receives no object.
            ftpClient.disconnect();
            throw new IOException("ftp login failed: " + ftpClient.getReplyString());
        }
        // Passive mode makes the client open each data connection to the server, and binary type
        // keeps file bytes unchanged in transfer.
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        return ftpClient;
    }

    @Override
    public PooledObject<FTPClient> wrap(FTPClient ftpClient) {
        return new DefaultPooledObject<>(ftpClient);
    }

    @Override
    public void destroyObject(PooledObject<FTPClient> p) throws Exception {
        // Called when the pool discards a client, including after invalidateObject in
        // FtpClientHelper.execute.
        p.getObject().disconnect();
    }
}
