/*
 * Runs FTP operations on clients borrowed from a pool built on FtpClientFactory, each through
 * execute, which returns the client after success and discards it after an exception. An upload
 * takes two calls on the same thread. makeDirectories creates and enters the target folder and
 * records it for that thread. storeFile then returns to that folder on whichever client it borrows
 * before storing.
 */
package y9.filestore.service.impl.ftp.pools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 从连接池借出FTPClient执行操作，用完归还。makeDirectories之后的storeFile取到的client可能已被别的线程换了目录，或是新建的，所以先回到本线程记下的目录
 *
 */
@Component
public class FtpClientHelper {
    /**
     * Uses the pool's default settings; clients are created on demand when borrowed.
     */
    private final GenericObjectPool<FTPClient> pool;
    /** 本线程最近一次makeDirectories停在的目录 */
    private final ThreadLocal<String> directory = new ThreadLocal<>();

    public FtpClientHelper(Environment env) {
        this.pool = new GenericObjectPool<>(new FtpClientFactory(env));
    }

    private interface FtpWork<T> {
        T apply(FTPClient ftpClient) throws Exception;
    }

    private <T> T execute(FtpWork<T> work) throws Exception {
        FTPClient ftpClient = pool.borrowObject();
        try {
            // Only a normal return puts the client back; a thrown exception invalidates it, so the
            // pool destroys it instead of lending it again.
            T result = work.apply(ftpClient);
            pool.returnObject(ftpClient);
            return result;
        } catch (Exception e) {
            pool.invalidateObject(ftpClient);
            throw e;
        }
    }

    /**
     * 从根目录起逐级进入fullPath的各个目录，不存在则创建，client停在最后一级
     */
    public void makeDirectories(String fullPath) throws Exception {
        execute(ftpClient -> {
            // Starts from the root each time, because a pooled client keeps whatever directory its
            // last user left it in. Empty segments from a leading or doubled slash are skipped, so
            // /uploads/x/a yields uploads, x and a.
            ftpClient.changeWorkingDirectory("/");
            for (String dir : fullPath.split("/")) {
                if (!dir.isEmpty() && !ftpClient.changeWorkingDirectory(dir)) {
                    ftpClient.makeDirectory(dir);
                    ftpClient.changeWorkingDirectory(dir);
                }
            }
            // storeFile changes back to the directory the server reports here, not to fullPath
            // itself.
            directory.set(ftpClient.printWorkingDirectory());
            return null;
        });
    }

    /**
     * 存入本线程makeDirectories停在的目录，服务器未能保存时抛出IOException
     */
    public boolean storeFile(String fileName, InputStream input) throws Exception {
        // The && stops at a failed directory change, so nothing is stored in another folder.
        // Either false result ends in the IOException below, while the client itself goes back to
        // the pool.
        if (!execute(ftpClient -> ftpClient.changeWorkingDirectory(directory.get()) && ftpClient.storeFile(fileName, input))) {
            throw new IOException("ftp store failed: " + directory.get() + "/" + fileName);
        }
        return true;
    }

    public boolean storeFile(String fileName, byte[] bytes) throws Exception {
        return storeFile(fileName, new ByteArrayInputStream(bytes));
    }

    public byte[] retrieveFileStream(String remote) throws Exception {
        return execute(ftpClient -> {
            byte[] bytes;
            try (InputStream input = ftpClient.retrieveFileStream(remote)) {
                bytes = IOUtils.toByteArray(input);
            }
            // The stream must be closed and completePendingCommand called to read the transfer's
            // closing reply before the client can take another command.
            ftpClient.completePendingCommand();
            return bytes;
        });
    }

    public boolean retrieveFile(String remote, OutputStream local) throws Exception {
        return execute(ftpClient -> ftpClient.retrieveFile(remote, local));
    }

    public boolean deleteFile(String remote) throws Exception {
        return execute(ftpClient -> ftpClient.deleteFile(remote));
    }
}
