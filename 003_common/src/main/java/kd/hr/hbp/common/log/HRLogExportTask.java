/*
 * Runs as a scheduled background task that reads log records matching serialized filters from a
 * log entity, writes them as comma-separated text headed by the field list, uploads the result to
 * the attachment file service and returns the upload path as custom data. execute checks and
 * decodes the parameters, then export counts the matching rows and picks either an in-memory build
 * or a paged temp-file build that is zipped before upload. Progress is reported at 5, between 8
 * and 58 while paging, then 60, 80 and 100 percent. The random source used for unique file names
 * is created on the first getRandom call and reused afterwards.
 */
package kd.hr.hbp.common.log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * Description:日志导出任务程序
 */
public class HRLogExportTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(HRLogExportTask.class);
    private static final String SPLIT_CHAR = ",";
    /**
     * Gives a 14-digit timestamp that is appended to temp file name prefixes.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private final LogORM logORM = LogORM.create();
    /**
     * Stays null until getRandom first succeeds in creating a strong SecureRandom.
     */
    private Random rand = null;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(5, ResManager.loadKDString("创建日志下载任务", "HRLogExportTask_0", "hrmp-hbp-common"), null);
        // All four keys must be present, even when filterList holds an empty string; a missing key
        // ends the task with a business exception before any query runs.
        if (!params.containsKey("selectFields")
                || !params.containsKey("entityName")
                || !params.containsKey("fileName")
                || !params.containsKey("filterList")) {
            throw new KDBizException("params miss,selectFields,entityName,filters,fileName");
        }
        final String selectFields = (String)params.get("selectFields");
        final String entityName = (String)params.get("entityName");
        final String objFilters = (String)params.get("filterList");
        QFilter[] filters;
        // An empty filter string means no filter, so every row of the entity is exported.
        if (HRStringUtils.isEmpty(objFilters)) {
            filters = new QFilter[0];
        } else {
            // filterList is a JSON list of serialized QFilters.
            final List<String> filterStrs = SerializationUtils.fromJsonString(objFilters, List.class);
            filters = new QFilter[filterStrs.size()];
            for (int idx = 0; idx < filterStrs.size(); idx++) {
                // Each element is trimmed before it is deserialized back into a QFilter.
                filters[idx] = QFilter.fromSerializedString(filterStrs.get(idx).trim());
            }
        }
        final String fileName = (String)params.get("fileName");
        // success is the string "true" or "false", not a boolean, and path is present only on
        // success.
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", "true");
        try {
            final String path = this.export(entityName, selectFields, filters, fileName);
            result.put("path", path);
        } catch (IOException e) {
            result.put("success", "false");
            LOGGER.error(e);
        }
        this.feedbackCustomdata(result);
    }

    private String export(final String entityName, final String selectFields, QFilter[] filters, final String fileName)
        throws IOException {
        // The count drives both the choice of export path and the number of pages read.
        final int count = logORM.count(entityName, filters);
        LOGGER.info("log message count:" + count);
        String path;
        // small result sets are built in memory, larger ones are paged into a temp file and zipped
        if (count <= 2000) {
            path = this.exportByMem(entityName, selectFields, filters, fileName);
        } else {
            path = this.exportByTemp(entityName, selectFields, filters, fileName, count);
        }
        feedbackProgress(100, ResManager.loadKDString("文件生成完成，下载中", "HRLogExportTask_1", "hrmp-hbp-common"), null);
        return path;
    }

    /**
     * Writes the text page by page into a temp .txt file, copies it into a second temp .zip file,
     * uploads the zip, and deletes both temp files in the end.
     */
    private String exportByTemp(final String entityName, final String selectFields, QFilter[] filters,
        String fileName, final int count) {
        File tempFile;
        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;
        InputStream input = null;
        File zipFile;
        try {
            tempFile =
                File.createTempFile(FilenameUtils.getName(fileName + sdf.format(new Date())), ".txt");
            fos = new FileOutputStream(tempFile);
            StringBuilder sb = new StringBuilder();
            // The header line is the selectFields string exactly as given, including any spaces
            // the per-field trim later removes.
            sb.append(selectFields).append("\r\n");
            String[] fields = selectFields.split(SPLIT_CHAR);
            int pageSize = 2000;
            // With count 4500, offsets are 0, 2000 and 4000, and the progress is 8,
            // 8+100000/4500=30 and 8+200000/4500=52 in integer arithmetic.
            for (int offset = 0; offset < count; offset += pageSize) {
                feedbackProgress(8 + offset * 50 / count,
                    String.format(Locale.ROOT,
                        ResManager.loadKDString("生成日志文件(%1$s/%2$s)", "HRLogExportTask_2", "hrmp-hbp-common"), offset, count),
                    null);
                // Once replaced by an empty array on the first page, later pages skip this branch
                // and query without any filter.
                if (filters == null) {
                    LOGGER.error("the filter in exportByTemp is null!");
                    filters = new QFilter[0];
                }
                final DynamicObjectCollection dynObjects = logORM.query(entityName, selectFields, filters, pageSize,
                    offset);
                for (final DynamicObject dynObject : dynObjects) {
                    for (String field : fields) {
                        // StringBuilder writes a null value as "null", and every value, including
                        // the last one, is followed by a comma.
                        sb.append(dynObject.get(field.trim())).append(SPLIT_CHAR);
                    }
                    sb.append("\r\n");
                }
                // Each page is written out and the builder is cleared, so memory holds at most one
                // page of text at a time.
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
                sb.setLength(0);
            }
            feedbackProgress(60, ResManager.loadKDString("日志文件生成完成，生成压缩文件", "HRLogExportTask_3", "hrmp-hbp-common"),
                null);
            zipFile = File
                .createTempFile(FilenameUtils.getName(fileName + sdf.format(new Date())), ".zip");
            input = new FileInputStream(tempFile);
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
            // The zip holds a single entry named after the temp text file.
            zipOut.putNextEntry(new ZipEntry(tempFile.getName()));
            zipOut.setComment("hr log file");
            int temp = 0;
            // Copies the text file into the zip one byte at a time.
            while ((temp = input.read()) != -1) {
                zipOut.write(temp);
            }
        } catch (IOException e) {
            LOGGER.error(e);
            throw new KDBizException("Download file error, IO error.");
        } finally {
            // Closing zipOut writes the end of the archive, and this finally runs before the
            // upload below reads the zip file.
            this.closeFileResources(fos, zipOut, input);
        }
        try {
            feedbackProgress(80, ResManager.loadKDString("日志文件生成完成，创建下载链接", "HRLogExportTask_4", "hrmp-hbp-common"),
                null);
            FileService fs = FileServiceFactory.getAttachmentFileService();
            // The display name is fileName plus ".zip", while the stored path also carries 24
            // random digits, so repeated exports with the same name get different paths.
            return fs.upload(new FileItem(FilenameUtils.getName(fileName) + ".zip",
                this.getPath(FilenameUtils.getName(fileName + this.getRandom(24)) + ".zip"),
                new FileInputStream(zipFile)));
        } catch (FileNotFoundException e) {
            LOGGER.error(e);
            throw new KDBizException("Download file error, file not found.");
        } finally {
            // Both temp files are deleted whether the upload succeeds or fails.
            this.deleteTempFile(tempFile);
            this.deleteTempFile(zipFile);
        }

    }

    private void deleteTempFile(final File tempFile) {
        // A failed delete is only logged and does not fail the export.
        if (tempFile != null && !tempFile.delete()) {
            LOGGER.warn("delete file error!");
        }
    }

    /**
     * Returns len random decimal digits, e.g. 24 digits for len 24; if no strong algorithm is
     * available it returns "" and leaves rand null, so the next call tries again.
     */
    private String getRandom(int len) {
        if (rand == null) {
            try {
                rand = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error(e);
                return "";
            }
        }
        StringBuilder rs = new StringBuilder();
        for (int i = 0; i < len; i++) {
            rs.append(rand.nextInt(10));
        }
        return rs.toString();
    }

    /**
     * Each close sits in its own try, so a failure closing one stream does not keep the others
     * open.
     */
    private void closeFileResources(final FileOutputStream fos, final ZipOutputStream zipOut,
        final InputStream input) {
        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        try {
            if (zipOut != null) {
                zipOut.close();
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Builds the attachment path from the current tenant and account, the app "hbp" and the entity
     * "hbp_hrlogtemplate".
     */
    private String getPath(String fileName) {
        RequestContext requestContext = RequestContext.getOrCreate();
        return FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
            requestContext.getAccountId(), "hbp", "hbp_hrlogtemplate",
            "1", fileName);
    }

    /**
     * Builds the whole text in a byte buffer from a single query capped at 10000 rows; export
     * sends only counts up to 2000 here.
     */
    private String exportByMem(final String entityName, final String selectFields, QFilter[] filters,
        final String fileName) {
        // The same name, fileName plus 24 random digits plus ".txt", serves as both the display
        // name and the path tail.
        String tempFileName = fileName + getRandom(24) + ".txt";
        String pathName = getPath(tempFileName);
        InputStream inputStream = null;

        try (OutputStream outputStream = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(outputStream);) {
            StringBuilder sb = new StringBuilder();
            sb.append(selectFields).append("\r\n");
            if (filters == null) {
                LOGGER.error("the filter in exportByMem is null!");
                filters = new QFilter[0];
            }
            final DynamicObjectCollection dynObjects =
                logORM.query(entityName, selectFields, filters, 10000, 0);
            final String[] fields = selectFields.split(SPLIT_CHAR);
            for (final DynamicObject dynObject : dynObjects) {
                for (String field : fields) {
                    sb.append(dynObject.get(field.trim())).append(SPLIT_CHAR);
                }
                sb.append("\r\n");
            }
            bos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            bos.flush();
            // The flush above is needed first, because BufferedOutputStream keeps bytes back until
            // flushed and the copy would otherwise miss them.
            inputStream = parse(outputStream);
            feedbackProgress(80, ResManager.loadKDString("日志文件生成完成，创建下载链接", "HRLogExportTask_4", "hrmp-hbp-common"),
                null);
            FileService fs = FileServiceFactory.getAttachmentFileService();
            return fs.upload(new FileItem(tempFileName, pathName, inputStream));

        } catch (Exception e) {
            LOGGER.error(e);
            throw new KDBizException("Download file error, file not found.");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LOGGER.error(e);
            }

        }
    }

    /**
     * The cast holds only because exportByMem passes its ByteArrayOutputStream; any other stream
     * type would throw ClassCastException.
     */
    private ByteArrayInputStream parse(OutputStream out) {
        ByteArrayOutputStream baos = (ByteArrayOutputStream)out;
        return new ByteArrayInputStream(baos.toByteArray());
    }
}
