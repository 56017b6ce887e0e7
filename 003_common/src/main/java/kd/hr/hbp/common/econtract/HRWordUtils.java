/*
 * Fills Word (.docx) templates with Apache POI: it reads a document's text, lists its "${...}"
 * placeholders, and fills placeholders from a map before uploading the result through the
 * attachment file service, optionally as a PDF. replaceWordKeyword sends each body paragraph, then
 * each table-cell paragraph, to handleParagraph, which joins placeholders split across runs,
 * resolves them with replaceByRegex and getReplacement and may whiten a keyword via handleKeyWord;
 * it then uploads the result with uploadFile and may call switchWord2Pdf.
 */
package kd.hr.hbp.common.econtract;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * 处理word工具类
 */
public class HRWordUtils {
	/**
	 * Stops at the first '}', so in "${A${B}C}" it matches "${A${B}". The one immutable Pattern is
	 * shared; each call makes its own Matcher.
	 */
	private static final Pattern TEXT_PTN = Pattern.compile("\\$\\{[^}]*?\\}");

	/**
	 * logger
	 */
	private static final Log LOGGER = LogFactory.getLog(HRWordUtils.class);

	/**
	 * 获取Word中文档中的文档字符串
	 *
	 * @param document：文档Object
	 */
	public static StringBuffer getStringFormWord(XWPFDocument document) {
		// Stays null for an empty document. Run slot 0 text is joined without separators, body
		// paragraphs before table cells; an exception mid-walk is logged and the partial text
		// returned.
		StringBuffer stringBuffer = null;
		if (!HRObjectUtils.isEmpty(document)) {
			stringBuffer = new StringBuffer();
			Iterator<XWPFParagraph> itPara = document.getParagraphsIterator();
			try {
				while (itPara.hasNext()) {
					XWPFParagraph paragraph = itPara.next();
					List<XWPFRun> runs = paragraph.getRuns();
					for (int i = 0; i < runs.size(); i++) {
						String oneparaString = runs.get(i).getText(0);
						if (oneparaString != null) {
							stringBuffer.append(oneparaString);
						}
					}
				}
				List<XWPFTable> tables = document.getTables();
				for (XWPFTable table : tables) {
					List<XWPFTableRow> rows = table.getRows();
					for (XWPFTableRow row : rows) {
						List<XWPFTableCell> cells = row.getTableCells();
						for (XWPFTableCell cell : cells) {
							List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
							for (XWPFParagraph paragraph : cellParagraphs) {
								List<XWPFRun> runs = paragraph.getRuns();
								for (int i = 0; i < runs.size(); i++) {
									// Text slot 0; getTextPosition() is the run's vertical offset, not a slot.
									String oneparaString = runs.get(i).getText(0);
									if (oneparaString != null) {
										stringBuffer.append(oneparaString);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error("open file error");
			}
		} else {
			LOGGER.error("file not found");
		}
		return stringBuffer;
	}

	/**
	 * 搜索word中所有关键字
	 *
	 * @param wordStringBuffer
	 */
	public static Set<String> getAllKeywords(StringBuffer wordStringBuffer) {
		// Keywords keep first-seen order without duplicates. If another "${" comes before the
		// closing '}', the keyword ends just before it without a brace: "${a${b}" yields "${a" and
		// "${b}". Scanning ends at a "${" with no later '}'.
		Set<String> keywordSet = Sets.newLinkedHashSetWithExpectedSize(16);
		int i = 0;
		while (i < wordStringBuffer.length()) {
			int startIndex = wordStringBuffer.indexOf("${", i);
			if (startIndex < 0) {
				break;
			}
			int endIndex = wordStringBuffer.indexOf("}", startIndex);
			if (endIndex < 0) {
				break;
			}
			String keyword;
			int nextStartIndex = wordStringBuffer.indexOf("${", startIndex + 1);
			if (nextStartIndex > 0 && nextStartIndex < endIndex) {
				keyword = wordStringBuffer.substring(startIndex, nextStartIndex);
			} else {
				keyword = wordStringBuffer.substring(startIndex, endIndex + 1);
			}
			keywordSet.add(keyword);
			// Advancing past the start, not the end, lets a nested "${" be found on the next pass.
			i = startIndex + 1;
		}
		return keywordSet;
	}

	public static String replaceWordKeyword(String srcPath, String fileName, String formId, Map<String, String> map,
											boolean isToPdf, String appId, Object pkId) throws IOException {
		return replaceWordKeyword(srcPath, fileName, formId, map, isToPdf, null, appId, pkId);
	}

	/**
	 * 替换文本（替换和pdf转换）
	 *
	 * @param srcPath 源文件url
	 */
	public static String replaceWordKeyword(String srcPath, String fileName, String formId, Map<String, String> map,
											boolean isToPdf, String keyWordDouble, String appId, Object pkId) throws IOException {
		// Map keys are whole placeholders such as "${name}". Returns the uploaded path, the PDF
		// path with isToPdf, or "" when loading, filling or uploading throws (the exception is
		// only logged) or the conversion fails; errors from closing the streams still propagate.
		String filePath = "";
		boolean isKeyWordNotEmpty = HRStringUtils.isNotEmpty(keyWordDouble);
		if (isKeyWordNotEmpty) {
			LOGGER.info("replaceWordKeyword keyWordDouble={}", keyWordDouble);
		}
		ByteArrayOutputStream out = null;
		ByteArrayInputStream bin = null;
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		try (XWPFDocument document = new XWPFDocument(fileService.getInputStream(srcPath))) {
			List<XWPFParagraph> docParagraphs = document.getParagraphs();
			for (XWPFParagraph paragraph : docParagraphs) {
				handleParagraph(paragraph, map, isKeyWordNotEmpty, keyWordDouble);
			}
			List<XWPFTable> tables = document.getTables();
			for (XWPFTable table : tables) {
				List<XWPFTableRow> rows = table.getRows();
				for (XWPFTableRow row : rows) {
					List<XWPFTableCell> cells = row.getTableCells();
					for (XWPFTableCell cell : cells) {
						List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
						for (XWPFParagraph paragraph : cellParagraphs) {
							handleParagraph(paragraph, map, isKeyWordNotEmpty, keyWordDouble);
						}
					}
				}
			}
			out = new ByteArrayOutputStream();
			document.write(out);
			bin = new ByteArrayInputStream(out.toByteArray());
			filePath = uploadFile(bin, fileName, formId, appId, pkId);
			if (isToPdf) {
				filePath = switchWord2Pdf(filePath, fileService, fileName, formId, appId, pkId);
			}

		} catch (Exception e) {
			LOGGER.error("read file error", e);
		} finally {
			if (null != out) {
				out.close();
			}
			if (null != bin) {
				bin.close();
			}
		}
		return filePath;
	}

	/**
	 * 将文本中的关键文本设为白色
	 */
	private static void handleKeyWord(XWPFParagraph paragraph, String strTmp, String keyWordDouble, int index) {
		// Splits run index into prefix, keyword and suffix runs styled like the original run; the
		// color is set on the keyword run only.
		int startIdx = strTmp.indexOf(keyWordDouble);
		LOGGER.info("handleKeyWord strTmp={},startIdx={},keyWordDouble={}", strTmp, startIdx, keyWordDouble);
		if (startIdx > -1) {
			XWPFRun run = paragraph.getRuns().get(index);
			int endIdx = startIdx + keyWordDouble.length();
			if (strTmp.length() > endIdx) {
				// Inserting the suffix first and the keyword run later at the same index pushes
				// the suffix to index + 2. For "abKc" with key "K": startIdx 2, endIdx 3, and the
				// runs become "ab", white "K", "c". Only the first occurrence is split.
				XWPFRun suffixRun = paragraph.insertNewRun(index + 1);
				copyRunStyle(run, suffixRun);
				suffixRun.setText(strTmp.substring(endIdx), 0);
			}
			XWPFRun keyRun = run;
			if (startIdx > 0) {
				run.setText(strTmp.substring(0, startIdx), 0);
				keyRun = paragraph.insertNewRun(index + 1);
				copyRunStyle(run, keyRun);
			}
			keyRun.setText(keyWordDouble, 0);
			keyRun.setColor("FFFFFF");
		}
	}

	private static void copyRunStyle(XWPFRun from, XWPFRun to) {
		if (from.getCTR().isSetRPr()) {
			to.getCTR().setRPr(from.getCTR().getRPr());
		}
	}

	public static String switchWord2Pdf(String url, FileService fileService, String fileName, String formId,
										String appId, Object pkId) {
		// Success means a PDF conversion or a no-change status; the result is uploaded under the
		// real name with its extension swapped ("a.docx" to "a.pdf"), which needs a '.' in the
		// name, and the file at url is deleted. Otherwise "" is returned and the source is kept.
		String pathUril = "";
		Map<String, Object> map =
			PreviewServiceFactory.getPreviewService(fileService).preview(fileName, url, RequestContext.get().getUserAgent());
		String status = (String) map.get("status");
		if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status) || PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {
			try (InputStream bin = (InputStream) map.get("result");) {
				fileName = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileName);
				String pdfName = fileName.substring(0, fileName.lastIndexOf('.')) + ".pdf";
				pathUril = uploadFile(bin, pdfName, formId, appId, pkId);
				fileService.delete(url);
			} catch (IOException exception) {
				LOGGER.error("get InputSteam error", exception);
			}
		} else {
			LOGGER.error("change word to pdf error, result={}", map.get("result"));
		}

		return pathUril;
	}

	/**
	 * 从url获取XWPFDocument对象。
	 * 
	 * @param path the url path
	 * @param isTempFile is tempFile
	 * @return XWPFDocument
	 */
	public static XWPFDocument getXWPFDocumentFromUrl(String path, boolean isTempFile) throws IOException {
		// Returns null when opening or parsing fails, as any Throwable there is logged and
		// swallowed; a malformed path throws before the try, and a close failure propagates.
		XWPFDocument document = null;
		InputStream inStream = null;
		URL url = new URL(path);

		try {
			if (isTempFile) {
				inStream = tempFileUrl(url);
			} else {
				inStream = attachmentUrl(url);
			}
			document = new XWPFDocument(inStream);
		} catch (KDBizException kdBizException) {
			LOGGER.error(kdBizException);
		} catch (Throwable throwable) {
			LOGGER.error(throwable);
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
		return document;
	}

	private static InputStream attachmentUrl(URL url) throws IOException {
		return url.openConnection().getInputStream();
	}

	private static InputStream tempFileUrl(URL url) throws MalformedURLException {
		TempFileCacheDownloadable downLoad = TempFileCacheDownloadable.class
				.cast(CacheFactory.getCommonCacheFactory().getTempFileCache());
		// The query splits into key=value pairs at '&', so "?configKey=k1&id=42" fetches cache
		// entry 42 under k1. Values are not URL-decoded; a URL with no query, or a pair without
		// '=', throws, and the caller then returns null.
		String[] queryParams = url.getQuery().split("&");
		Map<String, String> downloadFileParams = Maps.newHashMapWithExpectedSize(16);
		for (String queryParam : queryParams) {
			String[] p = queryParam.split("=");
			downloadFileParams.put(p[0], p[1]);
		}
		TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),
				downloadFileParams.get("id"));
		return content.getInputStream();
	}

	/**
	 * 上传文件
	 *
	 * @param bin 本地文件流
	 * @param fileName 文件名
	 * @param formId 表单id
	 * @param appId 应用id
	 * @param pkId 单据id
	 *
	 * @return 上传文件的访问地址
	 */
	private static String uploadFile(InputStream bin, String fileName, String formId, String appId, Object pkId) {
		String path = "";
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		RequestContext requestContext = RequestContext.get();
		// The path combines the current request's tenant and account with appId, formId, pkId and
		// the file name, so a RequestContext must exist.
		String pathParam =
			FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), appId, formId, pkId, fileName);
		FileItem item = new FileItem(fileName, pathParam, bin);
		path = fileService.upload(item);
		return path;
	}

	/**
	 * A placeholder split over runs is carried in stringBuilder: runs holding only part of it are
	 * emptied, and the run where it closes gets the whole replacement. With "${name}" mapped to
	 * "Bob", runs "Hi ${na" and "me}!" become "Hi " and "Bob!".
	 */
	private static void handleParagraph(XWPFParagraph paragraph, Map<String, String> map, boolean isKeyWordNotEmpty,
										String keyWordDouble) {
		List<XWPFRun> runTmp = paragraph.getRuns();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < runTmp.size(); i++) {
			// Text slot 0; getTextPosition() is the run's vertical offset, not a slot.
			String strTmp = runTmp.get(i).getText(0);
			if (null == strTmp) {
				continue;
			}
			stringBuilder.append(strTmp);
			int start = stringBuilder.indexOf("${");
			int end = stringBuilder.indexOf("}");
			// replaceByRegex returns this run's text and leaves in stringBuilder only what must
			// wait: an unclosed "${..." tail or a trailing '$'.
			if (start > -1 && end > -1) {
				String replacement = replaceByRegex(map, stringBuilder);
				runTmp.get(i).setText(replacement, 0);
			} else if (start > -1) {
				runTmp.get(i).setText(stringBuilder.substring(0, start), 0);
				stringBuilder.delete(0, start);
			} else {
				// A trailing '$' may open a "${" split across runs, so it is held and this run
				// emptied.
				if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '$') {
					runTmp.get(i).setText("", 0);
				} else {
					runTmp.get(i).setText(stringBuilder.toString(), 0);
					stringBuilder.setLength(0);
				}
			}
			if (isKeyWordNotEmpty) {
				// The run's text as it stands now, with any placeholder replacement written into it.
				String runText = runTmp.get(i).getText(0);
				if (runText != null && runText.contains(keyWordDouble)) {
					int runCount = paragraph.getRuns().size();
					handleKeyWord(paragraph, runText, keyWordDouble, i);
					// Skipping the runs that handleKeyWord inserted keeps i on the same source
					// run, so the new keyword and suffix runs are not processed again.
					i += paragraph.getRuns().size() - runCount;
				}
			}
		}
		// Carried text that never closed overwrites the last run's text; with no runs the builder
		// is empty and this is skipped.
		if (stringBuilder.length() != 0) {
			runTmp.get(runTmp.size() - 1).setText(stringBuilder.toString(), 0);
		}
	}

	/**
	 * A missing or empty value becomes one space per key character: "${name}" with no value
	 * becomes 7 spaces, keeping the line's width.
	 */
	private static String getReplacement(Map<String, String> valueMap, String key) {
		if (StringUtils.isEmpty(key)) {
			return "";
		}
		String value = valueMap.get(key);
		if (StringUtils.isNotEmpty(value)) {
			return value;
		}
		StringBuilder emptyStr = new StringBuilder();
		for (int i = 0; i < key.length(); i++) {
			emptyStr.append(' ');
		}
		return emptyStr.toString();
	}

	private static String replaceByRegex(Map<String, String> map, StringBuilder remainingText) {
		Matcher matcher = TEXT_PTN.matcher(remainingText);
		int currentIndex = 0;
		while (matcher.find(currentIndex)) {
			String variableStr = matcher.group();
			int start = matcher.start();
			int end = matcher.end();

			// ${A${B}C} 处理替换
			int innerStartIndex = variableStr.indexOf("${", 1);
			final String replacement;
			if (innerStartIndex == -1) {
				replacement = getReplacement(map, variableStr);
			} else {
				replacement =
					variableStr.substring(0, innerStartIndex) + getReplacement(map, variableStr.substring(innerStartIndex));
			}
			remainingText.replace(start, end, replacement);
			// Resuming after the inserted text keeps a value that contains "${...}" from being
			// expanded again.
			currentIndex = start + replacement.length();
		}
		// 处理剩余的未识别的变量
		StringBuilder sb = new StringBuilder(remainingText);
		// Copied because remainingText is the caller's buffer and is cleared next; only a "${"
		// after the last replacement counts.
		int secondStartIndex = sb.indexOf("${", currentIndex);
		remainingText.setLength(0);
		// "${"之后"}"未找到
		if (secondStartIndex > -1 && sb.indexOf("}", secondStartIndex) == -1) {
			String lastText = sb.substring(secondStartIndex);
			remainingText.append(lastText);
			sb.delete(secondStartIndex, sb.length());
		} else {
			if (sb.charAt(sb.length() - 1) == '$') {
				remainingText.append('$');
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		return sb.toString();
	}
}
