/*
 * Wires the filestore library into a Spring context and drives both of its services end to end.
 * start launches the FileManagerStandIn web application and an Apache FtpServer on free ports and
 * puts their addresses into the context's environment. It then refreshes the context, which
 * creates the scanned service beans and this class's database beans. main uploads every file named
 * on the command line through each service in several forms. It reads each record back, downloads
 * it three ways for comparison with the original bytes, and deletes it.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.web.MockMultipartFile;

import stubs.FileManagerStandIn;
import stubs.FtpServers;
import y9.filestore.entity.Y9FileStore;
import y9.filestore.service.Y9FileStoreService;

/**
 * A calling program: its Spring configuration, and a run of every operation of both services over the files named on the command line.
 */
@Configuration
@ComponentScan("y9.filestore.service")
public class FileStoreExample {
    /**
     * Bean names that main looks up with getBean; the beans themselves come from the component
     * scan of y9.filestore.service. Each name also becomes the upload folder /example/<name>, so
     * the two services' files stay apart.
     */
    public static final String[] SERVICES = {"y9FileStoreFtpService", "y9FileStoreRestService"};

    @Bean
    public DataSource dataSource() {
        // Each call builds a separate in-memory H2 database under a generated name, so two
        // contexts never share rows. The classpath script y9_filestore.sql is run on it when it is
        // built, and Y9FileStore reads and writes its Y9_FILESTORE table.
        return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).addScript("y9_filestore.sql").build();
    }

    @Bean
    public JdbcTemplate jdbcTemplate4Public(DataSource dataSource) {
        // Registered under the method's name, jdbcTemplate4Public; the test fetches it by that
        // name to query Y9_FILESTORE directly.
        return new JdbcTemplate(dataSource);
    }

    /**
     * Starts the fileManager stand-in (files under dir/fileManager) and Apache FtpServer (home dir/ftp) on free ports, then the
     * library's context pointed at them; closing the context stops both servers.
     */
    public static AnnotationConfigApplicationContext start(File dir) throws Exception {
        // Port 0 makes each server take a free port; the ports actually used are read back below,
        // from local.server.port and from the listener named default.
        ConfigurableApplicationContext fileManager = FileManagerStandIn.start(0, new File(dir, "fileManager"));
        DefaultFtpServer ftpServer = FtpServers.start(0, "y9", "y9", new File(dir, "ftp"));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Added first so these values win over any other property source, and added before refresh
        // because the beans created during refresh read them. The URL ends in /fileManager to
        // match the servlet context path that FileManagerStandIn.start sets.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example", Map.of(
                "y9.common.fileManagerURL", "http://localhost:" + fileManager.getEnvironment().getProperty("local.server.port") + "/fileManager",
                "y9.common.ftp.host", "localhost",
                "y9.common.ftp.port", String.valueOf(ftpServer.getListener("default").getPort()),
                "y9.common.ftp.username", "y9",
                "y9.common.ftp.password", "y9")));
        context.register(FileStoreExample.class);
        // Ties the servers' lifetime to the context: closing it, as main's try block and the
        // test's AfterAll do, stops the FTP server and then closes the fileManager application.
        context.getDefaultListableBeanFactory().registerDisposableBean("servers", () -> {
            ftpServer.stop();
            fileManager.close();
        });
        // Refresh comes last, once the properties, this configuration class and the shutdown hook
        // are all in place.
        context.refresh();
        return context;
    }

    public static void main(String[] args) throws Exception {
        // Every run uses a fresh temporary folder, and the try block closes the context and with
        // it both servers, even when an operation throws.
        try (AnnotationConfigApplicationContext context = start(Files.createTempDirectory("y9filestore").toFile())) {
            for (String bean : SERVICES) {
                Y9FileStoreService service = context.getBean(bean, Y9FileStoreService.class);
                for (String name : args) {
                    File file = new File(name);
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    String fullPath = "/example/" + bean;
                    // Four uploads per file: from the File, from its bytes, from a multipart
                    // wrapper, and the bytes again. The fourth reuses the first upload's name with
                    // the last flag set to true, which the test expects to turn into a name with a
                    // 32-hex-digit suffix and a separate record.
                    List<String> ids = List.of(
                            service.uploadFile(file, "example", "tenant", "user", 0, fullPath, "file-" + file.getName(), false),
                            service.uploadFile(bytes, "example", "tenant", "user", 0, fullPath, "bytes-" + file.getName(), false),
                            service.uploadFile(new MockMultipartFile(file.getName(), bytes), "example", "tenant", "user", 0, fullPath,
                                    "multipart-" + file.getName(), false),
                            service.uploadFile(bytes, "example", "tenant", "user", 0, fullPath, "file-" + file.getName(), true));
                    for (String id : ids) {
                        Y9FileStore f = service.getById(id);
                        System.out.println(bean + " getById: id=" + id + " fullPath=" + f.getFullPath() + " fileName=" + f.getFileName() + " url=" + f.getUrl());
                        byte[] downloaded = service.downloadFileToBytes(id);
                        System.out.println(bean + " downloadFileToBytes: " + downloaded.length + " bytes, equal: " + Arrays.equals(bytes, downloaded));
                        String string = service.downloadFileToString(id);
                        System.out.println(bean + " downloadFileToString: " + string.length() + " chars, equal: " + string.equals(new String(bytes, StandardCharsets.UTF_8)));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        boolean done = service.downloadFileToOutputStream(id, out);
                        System.out.println(bean + " downloadFileToOutputStream: " + done + ", " + out.size() + " bytes, equal: " + Arrays.equals(bytes, out.toByteArray()));
                    }
                    for (String id : ids) {
                        System.out.println(bean + " deletFile " + id + ": " + service.deletFile(id));
                    }
                }
                // An id that was never issued: the test expects deletFile to give false and
                // getById to give null, and this line prints both for each service.
                System.out.println(bean + " unknown id: deletFile: " + service.deletFile("no-such-id") + ", getById: " + service.getById("no-such-id"));
            }
        }
    }
}
