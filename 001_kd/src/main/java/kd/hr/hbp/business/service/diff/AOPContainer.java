/*
 * Collects the method-interception entries that AOPListener weaves in, and is filled by calling
 * init. init first reads every classpath resource at the normal path and parses it with SnakeYAML
 * as a list of className/methodName/aopType maps. It then reads every resource at the extend path,
 * XOR-decodes it and parses it as a JSON array. doAddData merges both sources into a map keyed
 * "className#methodName", so each method gets at most one BEFORE and one AFTER target. The extend
 * flag comes from the first file that names the method. Any read or parse failure is logged and
 * rethrown as KDException.
 */
package kd.hr.hbp.business.service.diff;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

/**
 * 该类作为总控容器，读取 aopconfig resource 以及额外的 aopconfig 配置，生成对应的Map结构. <br/>
 * 配置分两种： <br/>
 * 一种是普通的AOP，源方法需使用@KDOpenAopAPI 注解声明. 可以配置AOP调用前或调用后； <br/>
 * 一种是拓展aop配置文件（加密存放），直接配置需要AOP的类包全名、方法名和AOP位置，不检测源方法的注解；
 */
public class AOPContainer {
	private static final Logger logger = Logger.getLogger(AOPContainer.class);
	/**
	 * Eagerly created shared instance, returned by getInstance and by init, so the result of init
	 * can be chained straight into getData.
	 */
	private static final AOPContainer instance = new AOPContainer();
	/**
	 * Filled only by init and returned as is by getData, so callers see and can change this same
	 * list.
	 */
	private final List<AOPItem> data = new ArrayList<>();

	/**
	 * Resolved through the system class loader, so every jar that carries a resource with this
	 * name adds its entries.
	 */
	private final String DEFAULT_AOPCONFIG_PATH = "resources/apiaopconfig.json";
	private final String EXTEND_AOPCONFIG_PATH = "resources/apiaopconfig_temp.json";

	/**
	 * Fully qualified static hook methods that AOPListener writes into generated code. The same
	 * strings mark which positions a target list already holds.
	 */
	private static final String BEFORE = "kd.hr.hbp.business.service.diff.DiffProxy.before";
	private static final String AFTER = "kd.hr.hbp.business.service.diff.DiffProxy.after";

	/**
	 * Key bytes cycled over the extend file content in decrypt; its UTF-8 length sets the repeat
	 * period.
	 */
	private static final byte[] XOR_KEY = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

	private AOPContainer() {
	}

	public static AOPContainer getInstance() {
		return instance;
	}

	public List<AOPItem> getData() {
		return data;
	}

	/**
	 * 初始化
	 * 
	 * @return 当前实例
	 */
	public AOPContainer init() {
		// Local map, so entries are merged within one init call. Normal files go in first, so they
		// decide the extend flag of a shared key.
		final Map<String, AOPItem> map = new HashMap<>();

		// 读取apiaopconfig.json定义，生成map
		doInitNormal(DEFAULT_AOPCONFIG_PATH, map);

		// 读取apiaopconfig_temp.json定义，生成map
		doInitExtend(EXTEND_AOPCONFIG_PATH, map);

		// Only the merged values are appended; HashMap gives them no defined order.
		data.addAll(map.values());

		return instance;
	}

	/**
	 * 读取apiaopconfig.json文件定义，生成map
	 * 
	 * @param path 配置文件路径
	 * @param container 容器Map
	 */
	private void doInitNormal(final String path, final Map<String, AOPItem> container) {
		final Yaml yaml = new Yaml();
		// If no resource exists at the path the loop never runs and nothing is added.
		try {
			// 读取所有jar包里的 apiaopconfig.json文件
			Enumeration<URL> resourceUrls = ClassLoader.getSystemResources(path);

			URL url = null;
			// 遍历解析所有当前应用 classpath 范围内的 apiaopconfig.json配置.
			while (resourceUrls.hasMoreElements()) {
				url = resourceUrls.nextElement();

				String curFileName = parseCurrentAOPConfigFileName(url);
				logger.info(String.format(Locale.ROOT, "AOPContainer.doInitExtend(), parse AOP config file : '%s'.",
						curFileName));

				// 载入配置文件
				try (final InputStream in = url.openStream()) {
					// 使用yaml解析
					final JSONArray array = translate(yaml.load(in));
					// 记录数据
					doAddData(array, container, false);
				}
			}
		} catch (Exception e) {
			// Covers I/O, YAML, cast, missing-key and unknown-aopType failures alike, so one bad
			// file aborts the whole init.
			String errorMsg = "AOPContainer.doInitNormal() error," //
					+ " read " + path + " error: " + e.getMessage();
			logger.error(errorMsg, e);
			throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.AOPContainer.doInitNormal", errorMsg),
					e);
		}
	}

	/**
	 * 读取apiaopconfig_temp.json文件定义，生成map. <br/>
	 * 需要做解密处理
	 * 
	 * @param path 配置文件路径
	 * @param container 容器Map
	 */
	private void doInitExtend(final String path, final Map<String, AOPItem> container) {
		try {
			// 读取所有jar包里的 apiaopconfig_temp.json文件
			Enumeration<URL> resourceUrls = ClassLoader.getSystemResources(path);

			URL url = null;
			while (resourceUrls.hasMoreElements()) {
				// Zero-length resources are skipped. Any other content is decoded in place and
				// must form a JSON array of objects with the three keys.
				url = resourceUrls.nextElement();

				String curFileName = parseCurrentAOPConfigFileName(url);
				logger.info(String.format(Locale.ROOT, "AOPContainer.doInitExtend(), parse temp AOP config file : '%s'.",
						curFileName));

				// 载入配置文件
				try (final InputStream in = url.openStream()) {
					// 读出所有的字节
					byte[] bytes = in.readAllBytes();
					// 读到内容时才解析
					if (bytes.length > 0) {
						// 用异或方法简单解码
						String content = decrypt(bytes);

						// 取一个 AOP List, JSONArray
						final JSONArray array = new JSONArray(content);
						// 记录数据
						doAddData(array, container, true);
					}
				}
			}
		} catch (Exception e) {
			String errorMsg = "AOPContainer.doInitExtend() error," //
					+ " read " + path + " error: " + e.getMessage();
			logger.error(errorMsg, e);
			throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.AOPContainer.doInitExtend", errorMsg), e);
		}
	}

	/**
	 * 获取当前分析的AOP配置文件的全路径名称
	 * 
	 * @param url 资源URL
	 * @return 可记录日志用途的AOP配置文件名称
	 */
	private String parseCurrentAOPConfigFileName(URL url) {
		// Builds a short log label from the last three path segments. It splits on '/' when
		// present and otherwise on backslashes.
		String curFileName = "";
		String[] fileStrs = null;
		if (url.getFile().indexOf("/") >= 0) {
			fileStrs = url.getFile().split("/");
		} else {
			String filePath = url.getFile();
			fileStrs = filePath.split("\\\\");
		}

		if (fileStrs.length > 0) {
			// Example: "/app/lib/x.jar!/resources/apiaopconfig.json" yields
			// "x.jar!/resources/apiaopconfig.json".
			curFileName = fileStrs[fileStrs.length - 3] + "/" + fileStrs[fileStrs.length - 2] + "/"
					+ fileStrs[fileStrs.length - 1];
		} else {
			curFileName = url.getFile();
		}
		return curFileName;
	}

	/**
	 * Map转JSON结构
	 * 
	 * @param list 待转数组
	 * @return JSONArray
	 */
	private JSONArray translate(final List<Map<String, String>> list) {
		// Copies only the three known keys. A missing key gives null, which org.json's put does
		// not store, so getString in doAddData then throws for that entry.
		final JSONArray array = new JSONArray();
		for (Map<String, String> map : list) {
			final JSONObject item = new JSONObject();
			item.put("className", map.get("className"));
			item.put("methodName", map.get("methodName"));
			item.put("aopType", map.get("aopType"));
			array.put(item);
		}

		return array;
	}

	/**
	 * 记录数据
	 * 
	 * @param array JSON数组
	 * @param map 容器
	 * @param extend 拓展标识
	 */
	private void doAddData(final JSONArray array, final Map<String, AOPItem> map, boolean extend) {
		for (Object o : array) {
			// Every element must be a JSON object whose three values are strings.
			JSONObject jsonObject = (JSONObject) o;
			String className = jsonObject.getString("className");
			String methodName = jsonObject.getString("methodName");
			String aopType = jsonObject.getString("aopType");

			// valueOf is case-sensitive, so aopType must be exactly "BEFORE" or "AFTER"; anything
			// else throws IllegalArgumentException.
			final AOPItemScope scope = AOPItemScope.valueOf(aopType);
			final String key = getKey(className, methodName);
			// Example: normal file has A#m BEFORE, extend file has A#m AFTER and A#m BEFORE. The
			// targets become [before, after] and extend stays false.
			if (map.containsKey(key)) {
				// BEFORE或AFTER 两者有其一的时候
				if (0 == scope.compareTo(AOPItemScope.BEFORE)) {
					// 如果没有
					if (!map.get(key).getTargets().stream()
							.anyMatch(it -> BEFORE.equals(it.getKey()))) {
						map.get(key).getTargets().add(Pair.of(BEFORE, scope));
					}
				} else if (0 == scope.compareTo(AOPItemScope.AFTER)) {
					// 如果没有
					if (!map.get(key).getTargets().stream()
							.anyMatch(it -> AFTER.equals(it.getKey()))) {
						map.get(key).getTargets().add(Pair.of(AFTER, scope));
					}
				}
			} else {
				// Anonymous ArrayList subclass whose initializer adds the first target; the list
				// stays mutable so later entries can append to it.
				List<Pair<String, AOPItemScope>> aopTargetItems = new ArrayList<Pair<String, AOPItemScope>>() {
					private static final long serialVersionUID = 1L;
					{
						// With only two scopes, anything that is not BEFORE is AFTER.
						if (0 == scope.compareTo(AOPItemScope.BEFORE)) {
							add(Pair.of(BEFORE, scope));
						} else {
							add(Pair.of(AFTER, scope));
						}
					}
				};

				AOPItem item = new AOPItem(className, methodName, aopTargetItems, extend);
				map.put(key, item);
			}
		}
	}

	/**
	 * 对数据简单进行解密 <br/>
	 * 使用字节对XOR操作
	 *
	 * @param bytes 待解密的字节
	 * @return 原文
	 */
	public String decrypt(final byte[] bytes) {
		// 按XOR方式对原始的字节进行还原操作
		for (int index = 0; index < bytes.length; index++) {
			// Byte i is XORed with key byte i mod key length, e.g. index k+2 with a key of length
			// k uses key byte 2. The caller's array is overwritten, and since XOR undoes itself,
			// the same loop also encodes.
			bytes[index] ^= XOR_KEY[index % XOR_KEY.length];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private String getKey(final String className, final String methodName) {
		// AOPListener builds the same "class#method" form and passes it to the hooks as the method
		// key.
		return className + "#" + methodName;
	}

	/**
	 * One source method together with the hook calls to weave into it.
	 */
	static class AOPItem {
		private final String sourceClassName;
		private final String sourceMethodName;
		// 目标入口方法及AOP位置，before 与 after 两者都存在时，都要执行到。
		private final List<Pair<String, AOPItemScope>> targets;
		// 是否扩展标记，此项为true时，不检测源方法的@KDOpenAopAPI 注解
		private boolean extend;

		/**
		 * @param sourceClassName 源类名称
		 * @param sourceMethodName 源方法名称
		 * @param targets 目标入口方法及AOP位置
		 * @param extend 是否扩展标记
		 */
		public AOPItem(String sourceClassName, String sourceMethodName, List<Pair<String, AOPItemScope>> targets,
				boolean extend) {
			super();
			this.sourceClassName = sourceClassName;
			this.sourceMethodName = sourceMethodName;
			this.targets = targets;
			this.extend = extend;
		}

		public String getSourceClassName() {
			return sourceClassName;
		}

		public String getSourceMethodName() {
			return sourceMethodName;
		}

		public List<Pair<String, AOPItemScope>> getTargets() {
			return targets;
		}

		public boolean isExtend() {
			return extend;
		}

	}

	/**
	 * Only equality is tested via compareTo; constant names must match the aopType strings in the
	 * config files.
	 */
	enum AOPItemScope {
		BEFORE,
		AFTER;
	}
}
