/*
 * Stand-in for the y9 fileManager web service (the maker's, not to be had here): a small Spring Boot application
 * with the three endpoints that y9FileStoreRestService calls, keeping each file at root/fullPath/fileName.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@RestController
@RequestMapping("/rest")
public class FileManagerStandIn {
    @Value("${fileManager.root}")
    private File root;

    @PostMapping("/storeFile")
    public void storeFile(String fullPath, String fileName, MultipartFile multipartFile) throws IOException {
        File file = new File(root, fullPath + "/" + fileName);
        file.getParentFile().mkdirs();
        multipartFile.transferTo(file);
    }

    @PostMapping("/retrieveFileStream")
    public byte[] retrieveFileStream(String fullPath, String fileName) throws IOException {
        return Files.readAllBytes(new File(root, fullPath + "/" + fileName).toPath());
    }

    @PostMapping("/deleteFile")
    public void deleteFile(String fullPath, String fileName) throws IOException {
        Files.deleteIfExists(new File(root, fullPath + "/" + fileName).toPath());
    }

    /** Starts the stand-in on port (0: a free one) at /fileManager, keeping files under root. */
    public static ConfigurableApplicationContext start(int port, File root) {
        return new SpringApplicationBuilder(FileManagerStandIn.class).properties("server.port=" + port,
                "server.servlet.context-path=/fileManager", "fileManager.root=" + root.getAbsolutePath(),
                "spring.servlet.multipart.max-file-size=-1", "spring.servlet.multipart.max-request-size=-1",
                "spring.main.banner-mode=off", "logging.level.root=error").run();
    }

    /** args: [port, default 8888] [root folder, default ./fileManager] */
    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8888, new File(args.length > 1 ? args[1] : "fileManager"));
    }
}
