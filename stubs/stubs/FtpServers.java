/*
 * Not a stand-in: starts the real Apache FtpServer in-process, for y9FileStoreFtpService to run against.
 */
package stubs;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpServers {
    /** Starts a server on port (0: a free one, read back with getListener("default").getPort()) with one user who may write in home. */
    public static DefaultFtpServer start(int port, String username, String password, File home) throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName(username);
        user.setPassword(password);
        home.mkdirs();
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        serverFactory.getUserManager().save(user);
        DefaultFtpServer server = (DefaultFtpServer) serverFactory.createServer();
        server.start();
        return server;
    }
}
