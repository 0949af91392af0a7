/*
 * Stores uploaded content on an FTP server through FtpClientHelper and keeps one Y9FileStore
 * record per stored file in the database reached by jdbcTemplate4Public. Each of the three upload
 * overloads looks up an existing record by fullPath and fileName, then picks a record to save: a
 * new one, a new one under a renamed file, or the existing one reused so the file is overwritten.
 * The upload then creates the directory, writes the bytes, builds a download URL from the
 * y9.common.fileManagerURL property and saves the record, returning its id. Downloads and deletion
 * resolve an id to a record and then to its remote path.
 */
package y9.filestore.service.impl.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import y9.filestore.entity.Y9FileStore;
import y9.filestore.service.Y9FileStoreService;
import y9.filestore.service.impl.ftp.pools.FtpClientHelper;

/**
 * ftp存储服务
 *
 */
@Service(value = "y9FileStoreFtpService")
public class Y9FileStoreServiceImpl implements Y9FileStoreService {
    @Autowired
    private FtpClientHelper ftpClientHelper;
    /**
     * Holds the file records; every lookup, save and delete in this class goes through this
     * template.
     */
    @Autowired
    @Qualifier("jdbcTemplate4Public")
    private JdbcTemplate jdbcTemplate4Public;
    /**
     * Read only for the base of the download URL.
     */
    @Autowired
    Environment env;

    /**
     * The existing record is reused when one is found and uniqueFileName is false, so the upload
     * overwrites that file and re-saves its record with the new uploader-independent URL.
     */
    @Override
    public String uploadFile(MultipartFile multipartFile, String systemName, String tenantId, String uploader, Integer storeType, String fullPath,
            String fileName, boolean uniqueFileName) throws Exception {
        String guid = Y9FileStore.genGuid32();
        Y9FileStore f = Y9FileStore.findByFullPathAndFileName(jdbcTemplate4Public, fullPath, fileName);
        if (f == null) {
            f = new Y9FileStore(systemName, tenantId, uploader, storeType, fullPath, fileName);
            // For new records the storeType argument is always replaced by 1.
            f.setStoreType(1);
        } else if (uniqueFileName) {
            // 文件名改为 baseName-guid.ext
            String baseName = FilenameUtils.getBaseName(fileName);
            String ext = FilenameUtils.getExtension(fileName);
            // For example, "report.pdf" with guid g becomes "report-g.pdf"; a name without an
            // extension such as "notes" becomes "notes-g." with a trailing dot.
            fileName = baseName + "-" + guid + "." + ext;
            // 另建一条记录，原文件的记录不变
            f = new Y9FileStore(systemName, tenantId, uploader, 1, fullPath, fileName);
        }
        // 生成文件夹
        this.ftpClientHelper.makeDirectories(fullPath);
        // The directory is created before the write, and storeFile receives only the bare
        // fileName, not fullPath.
        this.ftpClientHelper.storeFile(fileName, multipartFile.getInputStream());
        String url = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
        url += "/y9filestore" + fullPath + "/" + fileName;
        f.setUrl(url);
        // save到数据库中
        f = Y9FileStore.save(jdbcTemplate4Public, f);
        return f.getId();
    }

    /**
     * Same record choice, rename and URL steps as the MultipartFile overload, writing the byte
     * array instead of a stream.
     */
    @Override
    public String uploadFile(byte[] bytes, String systemName, String tenantId, String uploader, Integer storeType, String fullPath, String fileName,
            boolean uniqueFileName) throws Exception {
        String guid = Y9FileStore.genGuid32();
        // 必须要fullpath、filename都一样才判断为同一个文件，有可能更新
        Y9FileStore f = Y9FileStore.findByFullPathAndFileName(jdbcTemplate4Public, fullPath, fileName);
        if (f == null) {
            f = new Y9FileStore(systemName, tenantId, uploader, storeType, fullPath, fileName);
            f.setStoreType(1);
        } else if (uniqueFileName) {
            // 文件名改为 baseName-guid.ext
            String baseName = FilenameUtils.getBaseName(fileName);
            String ext = FilenameUtils.getExtension(fileName);
            fileName = baseName + "-" + guid + "." + ext;
            // 另建一条记录，原文件的记录不变
            f = new Y9FileStore(systemName, tenantId, uploader, 1, fullPath, fileName);
        }
        // 生成文件夹
        ftpClientHelper.makeDirectories(fullPath);
        ftpClientHelper.storeFile(fileName, bytes);
        String url = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
        url += "/y9filestore" + fullPath + "/" + fileName;
        f.setUrl(url);
        // save到数据库中
        f = Y9FileStore.save(this.jdbcTemplate4Public, f);
        return f.getId();
    }

    @Override
    public String uploadFile(File file, String systemName, String tenantId, String uploader, Integer storeType, String fullPath, String fileName,
            boolean uniqueFileName) throws Exception {
        String guid = Y9FileStore.genGuid32();
        // 必须要fullpath、filename都一样才判断为同一个文件，有可能更新
        Y9FileStore f = Y9FileStore.findByFullPathAndFileName(jdbcTemplate4Public, fullPath, fileName);
        if (f == null) {
            f = new Y9FileStore(systemName, tenantId, uploader, storeType, fullPath, fileName);
            f.setStoreType(1);
        } else if (uniqueFileName) {
            // 文件名改为 baseName-guid.ext
            String baseName = FilenameUtils.getBaseName(fileName);
            String ext = FilenameUtils.getExtension(fileName);
            fileName = baseName + "-" + guid + "." + ext;
            // 另建一条记录，原文件的记录不变
            f = new Y9FileStore(systemName, tenantId, uploader, 1, fullPath, fileName);
        }
        // Opened outside the try, so a missing or unreadable file throws to the caller instead of
        // returning null.
        FileInputStream input = new FileInputStream(file);
        try {
            // 生成文件夹
            ftpClientHelper.makeDirectories(fullPath);
            ftpClientHelper.storeFile(fileName, input);
            String url = env.getProperty("y9.common.fileManagerURL", "http://localhost:8888/fileManager");
            url += "/y9filestore" + fullPath + "/" + fileName;
            f.setUrl(url);
            // save到数据库中
            f = Y9FileStore.save(this.jdbcTemplate4Public, f);
            return f.getId();
        } catch (Exception e) {
            // Any FTP or database failure after the stream opens is swallowed and reported as a
            // null id; the stream is still closed in finally.
            e.printStackTrace();
            return null;
        } finally {
            input.close();
        }
    }

    @Override
    public byte[] downloadFileToBytes(String id) throws Exception {
        // The lookup result is not null-checked here, so an unknown id surfaces as an exception
        // rather than an empty result.
        Y9FileStore f = this.getById(id);
        // 获取文件全路径
        String remote = f.buildFullPathAndFileName();
        return ftpClientHelper.retrieveFileStream(remote);
    }

    @Override
    public boolean downloadFileToOutputStream(String id, OutputStream local) throws Exception {
        Y9FileStore f = this.getById(id);
        // 获取文件全路径
        String remote = f.buildFullPathAndFileName();
        return this.ftpClientHelper.retrieveFile(remote, local);
    }

    @Override
    public boolean deletFile(String id) {
        Y9FileStore f = this.getById(id);
        if (f != null) {
            try {
                // 删除文件
                this.ftpClientHelper.deleteFile(f.buildFullPathAndFileName());
                // 删除数据库中的记录
                Y9FileStore.deleteById(this.jdbcTemplate4Public, id);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // An id with no record returns false without touching the FTP server.
            return false;
        }
    }

    @Override
    public Y9FileStore getById(String id) {
        return Y9FileStore.findById(this.jdbcTemplate4Public, id);
    }

    @Override
    public String downloadFileToString(String id) throws Exception {
        byte[] bytes = downloadFileToBytes(id);
        // 默认utf-8
        return new String(bytes, "UTF-8");
    }

}
