/*
 * Stores files on a remote file manager over HTTP and keeps a matching Y9FileStore record in the
 * database through jdbcTemplate4Public. Each upload looks up a record by fullPath and fileName,
 * settles the final name and public URL, posts the content as a multipart form to the storeFile
 * endpoint, and saves the record and returns its id only after a 200 answer. Downloads and
 * deletion load the record by id and post its fullPath and fileName to retrieveFileStream or
 * deleteFile. Every answer passes through checkStatus, so a non-200 reply becomes an IOException
 * before any database change.
 */
package y9.filestore.service.impl.rest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;
import jodd.http.HttpStatus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import y9.filestore.entity.Y9FileStore;
import y9.filestore.service.Y9FileStoreService;

@Service("y9FileStoreRestService")
public class Y9FileStoreServiceImpl implements Y9FileStoreService {

    /**
     * Source of y9.common.fileManagerURL, read again on every call, with a fallback default when
     * the property is unset.
     */
    @Autowired
    Environment env;

    /**
     * Every record lookup, save and delete in this service goes through this qualified template.
     */
    @Autowired
    @Qualifier("jdbcTemplate4Public")
    private JdbcTemplate jdbcTemplate4Public;

    @Override
    public String uploadFile(MultipartFile multipartFile, String systemName, String tenantId, String uploader,
            Integer storeType, String fullPath, String fileName, boolean uniqueFileName) throws Exception {
        // The guid names the temp file, and for a clashing upload with uniqueFileName set it is
        // also appended to the base name.
        String guid = Y9FileStore.genGuid32();
        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        Y9FileStore f = Y9FileStore.findByFullPathAndFileName(jdbcTemplate4Public, fullPath, fileName);
        if (f == null) {
            f = new Y9FileStore(systemName, tenantId, uploader, storeType, fullPath, fileName);
        } else { // 若是没有唯一文件名，则将覆盖旧文件
            // A clash with uniqueFileName set makes a new record under a changed name, e.g.
            // report.pdf becomes report-<guid>.pdf. Otherwise the found record is reused and the
            // same path and name are sent again.
            if (uniqueFileName == true) {
                fileName = baseName + "-" + guid + "." + ext;
                f = new Y9FileStore(systemName, tenantId, uploader, storeType, fullPath, fileName);
            }
        }

        String fileManagerURL = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
        // Built from the final fileName, so a renamed upload carries its new name in the URL. For
        // example, fullPath /a/b and report.pdf give base URL + /y9filestore/a/b/report.pdf.
        // fullPath is joined as given, so it must carry its own leading slash.
        String url = fileManagerURL + "/y9filestore" + fullPath + "/" + fileName;
        f.setUrl(url);

        String tmpdir = System.getProperty("java.io.tmpdir");
        File tmpfile = new File(tmpdir, guid + "." + ext);
        // The upload is copied to a temp file that the form post then sends as the multipartFile
        // field.
        multipartFile.transferTo(tmpfile);

        String destination = fileManagerURL + "/rest/storeFile";
        HttpRequest httpRequest = HttpRequest.post(destination).form("fullPath", fullPath, "fileName", fileName,
                "multipartFile", tmpfile);
        HttpResponse httpResponse = httpRequest.send();
        // Deleted before the status check, so a non-200 answer still leaves no temp file behind.
        tmpfile.delete();
        // Only a 200 answer lets the record be saved; an error answer throws, and nothing is
        // written to the database.
        checkStatus(httpResponse);
        // save to DB
        f = Y9FileStore.save(jdbcTemplate4Public, f);
        return f.getId();
    }

    @Override
    public String uploadFile(byte[] bytes, String systemName, String tenantId, String uploader, Integer storeType,
            String fullPath, String fileName, boolean uniqueFileName) throws Exception {
        String guid = Y9FileStore.genGuid32();
        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        Y9FileStore f = Y9FileStore.findByFullPathAndFileName(jdbcTemplate4Public, fullPath, fileName);
        if (f == null) {
            f = new Y9FileStore(systemName, tenantId, uploader, storeType, fullPath, fileName);
            // Unlike the multipart overload, this one ignores the storeType argument and stores 3
            // for new records. The reused-record branch keeps the old record's type.
            f.setStoreType(3);
        } else { // 若是没有唯一文件名，则将覆盖旧文件
            if (uniqueFileName == true) {
                fileName = baseName + "-" + guid + "." + ext;
                f = new Y9FileStore(systemName, tenantId, uploader, 3, fullPath, fileName);
            }
        }

        String fileManagerURL = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
        String url = fileManagerURL + "/y9filestore" + fullPath + "/" + fileName;
        f.setUrl(url);

        // write to tmp
        String tmpdir = System.getProperty("java.io.tmpdir");
        File tmpfile = new File(tmpdir, guid + "." + ext);
        FileUtils.writeByteArrayToFile(tmpfile, bytes);
        String destination = fileManagerURL + "/rest/storeFile";
        HttpRequest httpRequest = HttpRequest.post(destination).form("fullPath", fullPath, "fileName", fileName,
                "multipartFile", tmpfile);
        HttpResponse httpResponse = httpRequest.send();
        // delete tmpfile
        tmpfile.delete();
        checkStatus(httpResponse);
        // save to DB
        f = Y9FileStore.save(jdbcTemplate4Public, f);
        return f.getId();
    }

    @Override
    public String uploadFile(File file, String systemName, String tenantId, String uploader, Integer storeType,
            String fullPath, String fileName, boolean uniqueFileName) throws Exception {
        String guid = Y9FileStore.genGuid32();
        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        Y9FileStore f = Y9FileStore.findByFullPathAndFileName(jdbcTemplate4Public, fullPath, fileName);
        if (f == null) {
            f = new Y9FileStore(systemName, tenantId, uploader, storeType, fullPath, fileName);
            // Same store-type rule as the byte-array overload: 3 for new records, unchanged for a
            // reused record.
            f.setStoreType(3);
        } else { // 若是没有唯一文件名，则将覆盖旧文件
            if (uniqueFileName == true) {
                fileName = baseName + "-" + guid + "." + ext;
                f = new Y9FileStore(systemName, tenantId, uploader, 3, fullPath, fileName);
            }
        }

        String fileManagerURL = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
        String url = fileManagerURL + "/y9filestore" + fullPath + "/" + fileName;
        f.setUrl(url);

        String destination = fileManagerURL + "/rest/storeFile";
        System.out.println(destination);
        // The caller's file is posted directly with no temp copy, so it is neither copied nor
        // deleted here.
        HttpRequest httpRequest = HttpRequest.post(destination).form("fullPath", fullPath, "fileName", fileName,
            "multipartFile", file);
        checkStatus(httpRequest.send());
        // save to DB
        f = Y9FileStore.save(jdbcTemplate4Public, f);
        return f.getId();
    }

    @Override
    public byte[] downloadFileToBytes(String id) throws Exception {
        Y9FileStore f = getById(id);
        String fullPath = f.getFullPath();
        String fileName = f.getFileName();
        String fileManagerURL = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
        String destination = fileManagerURL + "/rest/retrieveFileStream";
        HttpRequest httpRequest = HttpRequest.post(destination).form("fullPath", fullPath, "fileName", fileName);
        // The whole body is returned as one array, so the file is held fully in memory.
        HttpResponse httpResponse = checkStatus(httpRequest.send());
        return httpResponse.bodyBytes();
    }

    @Override
    public String downloadFileToString(String id) throws Exception {
        byte[] bytes = downloadFileToBytes(id);
        // Decoded as UTF-8 whatever the stored file's own encoding is.
        return new String(bytes, "UTF-8");
    }

    @Override
    public boolean downloadFileToOutputStream(String id, OutputStream local) throws Exception {
        // Any failure, whether in the lookup, the download or the write, is printed and reported
        // as false instead of thrown. The stream is not closed here; that is left to the caller.
        try {
            byte[] bytes = downloadFileToBytes(id);
            IOUtils.write(bytes, local);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean deletFile(String id) {
        Y9FileStore f = getById(id);
        // With no record for the id, false is returned and no remote call is made.
        if (f != null) {
            try {
                String fullPath = f.getFullPath();
                String fileName = f.getFileName();
                String fileManagerURL = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
                String destination = fileManagerURL + "/rest/deleteFile";
                HttpRequest httpRequest = HttpRequest.post(destination).form("fullPath", fullPath, "fileName", fileName);
                HttpResponse httpResponse = httpRequest.send();
                // The database row is removed only after the file manager confirms with 200. On
                // any exception the row stays and false is returned.
                checkStatus(httpResponse);
                // delete from DB
                Y9FileStore.deleteById(jdbcTemplate4Public, id);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public Y9FileStore getById(String id) {
        // Plain lookup by id; deletFile treats a null result as no such file.
        return Y9FileStore.findById(jdbcTemplate4Public, id);
    }

    /**
     * fileManager did not do what was asked (status other than 200): throw, rather than take the answer for success
     */
    private static HttpResponse checkStatus(HttpResponse httpResponse) throws IOException {
        // The body text is put into the message so the caller sees the file manager's own
        // explanation.
        if (httpResponse.statusCode() != HttpStatus.HTTP_OK) {
            throw new IOException("fileManager answered " + httpResponse.statusCode() + ": " + httpResponse.bodyText());
        }
        return httpResponse;
    }

}
