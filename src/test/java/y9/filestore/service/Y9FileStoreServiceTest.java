/*
 * Tests both services through the context that FileStoreExample.start builds, with one temporary
 * folder and one context shared by all tests. Results are checked through service calls and
 * directly on disk, where stored maps a record to the file that the FTP server or
 * FileManagerStandIn keeps for it. The cases cover each upload form, reading back and downloading,
 * a file gone from the server, and a name that collides with a folder. They also cover concurrent
 * FTP uploads, reuse of a name, and deletion.
 */
package y9.filestore.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

import example.FileStoreExample;
import y9.filestore.entity.Y9FileStore;

/**
 * Every operation of both services, through the example's configuration, Apache FtpServer and the fileManager stand-in.
 */
class Y9FileStoreServiceTest {
    /**
     * Static so that the BeforeAll method can hand it to FileStoreExample.start; both servers keep
     * their files under it.
     */
    @TempDir
    static Path dir;
    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        context = FileStoreExample.start(dir.toFile());
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /** where the bean's server keeps the record's file */
    static Path stored(String bean, Y9FileStore f) {
        return dir.resolve((bean.equals("y9FileStoreFtpService") ? "ftp" : "fileManager") + f.buildFullPathAndFileName());
    }

    @ParameterizedTest
    @ValueSource(strings = {"y9FileStoreFtpService", "y9FileStoreRestService"})
    void uploadsEachFormThenFindsAndDownloadsIt(String bean) throws Exception {
        Y9FileStoreService service = context.getBean(bean, Y9FileStoreService.class);
        // Non-ASCII text checks that the content survives the round trip byte for byte and still
        // decodes as UTF-8.
        String text = "y9 文件 upload";
        byte[] bytes = text.getBytes(UTF_8);
        File file = dir.resolve("in.txt").toFile();
        Files.write(file.toPath(), bytes);
        // The last segment, a, matters further down, where a file named a is uploaded into this
        // folder's parent.
        String fullPath = "/uploads/" + bean + "/a";
        List<String> names = List.of("file.txt", "bytes.txt", "multipart.txt");
        List<String> ids = List.of(service.uploadFile(file, "sys", "tenant", "user", 0, fullPath, names.get(0), false),
                service.uploadFile(bytes, "sys", "tenant", "user", 0, fullPath, names.get(1), false),
                service.uploadFile(new MockMultipartFile("in", bytes), "sys", "tenant", "user", 0, fullPath, names.get(2), false));
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            Y9FileStore f = service.getById(id);
            assertEquals(fullPath, f.getFullPath());
            assertEquals(names.get(i), f.getFileName());
            // Both services are expected to give the same URL form: fileManagerURL, then
            // /y9filestore, then fullPath and the file name.
            assertEquals(context.getEnvironment().getProperty("y9.common.fileManagerURL") + "/y9filestore" + fullPath + "/" + names.get(i), f.getUrl());
            assertArrayEquals(bytes, Files.readAllBytes(stored(bean, f)));
            assertArrayEquals(bytes, service.downloadFileToBytes(id));
            assertEquals(text, service.downloadFileToString(id));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(service.downloadFileToOutputStream(id, out));
            assertArrayEquals(bytes, out.toByteArray());
        }
        // the server has lost the file: no download gives content
        Files.delete(stored(bean, service.getById(ids.get(0))));
        assertThrows(Exception.class, () -> service.downloadFileToBytes(ids.get(0)));
        // The stream form is expected to report false rather than throw.
        assertFalse(service.downloadFileToOutputStream(ids.get(0), new ByteArrayOutputStream()));
        // a folder stands where the file would go: the store refuses it, and no record is saved
        String parent = "/uploads/" + bean;
        // Relies on the uploads above having created folder a under parent, so a file named a in
        // parent collides with it.
        assertThrows(Exception.class, () -> service.uploadFile(bytes, "sys", "tenant", "user", 0, parent, "a", false));
        // Queries the table directly, because the failed upload returned no id to look up.
        assertNull(Y9FileStore.findByFullPathAndFileName(context.getBean("jdbcTemplate4Public", JdbcTemplate.class), parent, "a"));
    }

    @Test
    void ftpUploadsIntoItsOwnFolderWhileAnotherThreadUploads() throws Exception {
        String bean = "y9FileStoreFtpService";
        Y9FileStoreService service = context.getBean(bean, Y9FileStoreService.class);
        ExecutorService otherThread = Executors.newSingleThreadExecutor();
        // Delays the content: when the service asks for the stream, another upload on the other
        // thread runs to completion first.
        MockMultipartFile slow = new MockMultipartFile("in", "mine".getBytes(UTF_8)) {
            @Override
            public InputStream getInputStream() throws IOException {
                // while this stream is still to come, another thread uploads into another folder
                try {
                    // get() blocks until the other thread's upload finishes, so that upload
                    // happens entirely within this one.
                    otherThread.submit(() -> service.uploadFile("other".getBytes(UTF_8), "sys", "tenant", "user", 0, "/threads/" + bean + "/other", "f.txt", false)).get();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                return super.getInputStream();
            }
        };
        String id = service.uploadFile(slow, "sys", "tenant", "user", 0, "/threads/" + bean + "/mine", "f.txt", false);
        otherThread.shutdown();
        // Reads the file at the record's path, so the test passes only if mine landed in its own
        // folder and not in the other thread's.
        assertEquals("mine", Files.readString(stored(bean, service.getById(id))));
    }

    @ParameterizedTest
    @ValueSource(strings = {"y9FileStoreFtpService", "y9FileStoreRestService"})
    void uploadsTheSameNameAgain(String bean) throws Exception {
        Y9FileStoreService service = context.getBean(bean, Y9FileStoreService.class);
        String fullPath = "/again/" + bean;
        String id = service.uploadFile("first version".getBytes(UTF_8), "sys", "tenant", "user", 0, fullPath, "same.txt", false);
        // Same folder, same name and the last flag false: the test expects the same id back, with
        // the new content replacing the old.
        assertEquals(id, service.uploadFile("second".getBytes(UTF_8), "sys", "tenant", "user", 0, fullPath, "same.txt", false));
        assertEquals("second", service.downloadFileToString(id));

        String uniqueId = service.uploadFile("third".getBytes(UTF_8), "sys", "tenant", "user", 0, fullPath, "same.txt", true);
        Y9FileStore f = service.getById(uniqueId);
        // With the flag true, the name is expected to become same-<32 hex digits>.txt, so the
        // earlier file keeps its content, as checked at the end.
        assertTrue(f.getFileName().matches("same-[0-9a-f]{32}\\.txt"), f.getFileName());
        assertEquals("third", Files.readString(stored(bean, f)));
        assertEquals("third", service.downloadFileToString(uniqueId));
        assertEquals("second", service.downloadFileToString(id));
    }

    @ParameterizedTest
    @ValueSource(strings = {"y9FileStoreFtpService", "y9FileStoreRestService"})
    void deletesTheFileAndItsRecord(String bean) throws Exception {
        Y9FileStoreService service = context.getBean(bean, Y9FileStoreService.class);
        String id = service.uploadFile("gone".getBytes(UTF_8), "sys", "tenant", "user", 0, "/delete/" + bean, "gone.txt", false);
        Path stored = stored(bean, service.getById(id));
        assertTrue(Files.exists(stored));
        assertTrue(service.deletFile(id));
        // deletFile returning true means that the file is gone from disk and that getById finds no
        // record.
        assertFalse(Files.exists(stored));
        assertNull(service.getById(id));
        // An unknown id is expected to give false rather than an exception.
        assertFalse(service.deletFile("no-such-id"));
        assertNull(service.getById("no-such-id"));
    }
}
