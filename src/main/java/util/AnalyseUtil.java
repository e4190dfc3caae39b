/*
 * Builds a lookup from proto message and enum names to the .proto files that declare them, then
 * uses it to find which of those files a Java source tree imports. analyseCode fills CONTAINER
 * first by walking PROTO_BASE_PATH, and only then walks CODE_PATH, because each import lookup
 * needs that map to be complete. Each matched import adds a relative proto path to
 * TARGET_PROTO_FILE. The collected paths are then written, sorted, to target.txt.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyseUtil {

	/**
	 * Both paths default to the working directory plus a separator. fillSourceCodeContainer
	 * removes this prefix from absolute paths by plain text replacement, so it must match that
	 * prefix exactly, trailing separator included, for the stored paths to come out relative.
	 */
	private static final String PROTO_BASE_PATH = System.getProperty("proto.base.path", System.getProperty("user.dir") + File.separator);
	private static final String CODE_PATH = System.getProperty("code.path", System.getProperty("user.dir") + File.separator);
	/**
	 * key有可能会有重复，存放最后一个key用于区别
	 */
	private static Map<String, String> CONTAINER = new HashMap<String, String>();

	/**
	 * Holds relative proto paths; being a set, several imports that resolve to the same file
	 * produce one entry.
	 */
	private static Set<String> TARGET_PROTO_FILE = new HashSet<String>();

	public static void main(String[] args) {
		analyseCode();
	}

	private static void analyseCode() {
		// 首先要将pb转换有用的数据,空间换时间
		handleProtoSourceCode(new File(PROTO_BASE_PATH));
		System.out.println(CONTAINER.size() + " message/enum found under " + PROTO_BASE_PATH);
		// 然后针对项目需要的pb类进行处理
		scanCodePath(new File(CODE_PATH));
		System.out.println(TARGET_PROTO_FILE.size() + " Proto Source Files Needed for you Project");
		writeTargetFile();
	}

	/**
	 * 文件处理
	 * 
	 * @param file
	 */
	private static void handleProtoSourceCode(File file) {
		if (file.isFile()) {
			if (file.getName().endsWith(".proto")) {
				fillSourceCodeContainer(file);
			}
		} else {
			File[] files = file.listFiles();
			if (files != null) {
				for (File subFile : files) {
					handleProtoSourceCode(subFile);
				}
			}
		}
	}

	private static void fillSourceCodeContainer(File file) {
		String fileShortCut = file.getAbsolutePath().replace(PROTO_BASE_PATH, "");
		BufferedReader reader = null;
		// find() matches anywhere in the line, so group(1) is the text between the keyword and the
		// brace. For example, "message LoginReq {" yields "LoginReq" after trimming. A name
		// declared in two files keeps the file read last.
		Pattern messagePattern = Pattern.compile("message(.*)\\{\\s*");
		Pattern enumPattern = Pattern.compile("enum(.*)\\{\\s*");
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				if (tempString.length() == 0) {
					continue;
				} else {
					Matcher messageMatcher = messagePattern.matcher(tempString);
					Matcher enumMatcher = enumPattern.matcher(tempString);
					if (messageMatcher.find()) {
						CONTAINER.put(messageMatcher.group(1).trim(), fileShortCut);
						continue;
					}
					if (enumMatcher.find()) {
						CONTAINER.put(enumMatcher.group(1).trim(), fileShortCut);
						continue;
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * 文件扫描
	 * 
	 * @param file
	 */
	private static void scanCodePath(File file) {
		if (file.isFile()) {
			if (file.getName().endsWith(".java")) {
				fillTargetProtoFile(file);
			}
		} else {
			File[] files = file.listFiles();
			if (files != null) {
				for (File subFile : files) {
					scanCodePath(subFile);
				}
			}
		}
	}

	/**
	 * 填充需要的proto文件
	 * 
	 * @param file
	 */
	private static void fillTargetProtoFile(File file) {
		BufferedReader reader = null;
		// 是从第一个import类开始扫描，扫描到某些无用文件会终止扫描？？,会造成有一些需要的proto类型没有被扫描到
		Pattern pattern = Pattern.compile("import(.*);");
		// Lines before the first import, such as the package line, are skipped. After one import
		// is seen, the first non-empty line that is not an import ends the scan of that file.
		boolean started = false;
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			Matcher matcher = null;
			while ((tempString = reader.readLine()) != null) {
				if (tempString.length() == 0) {
					continue;
				}
				matcher = pattern.matcher(tempString);
				if (!started) {
					if (matcher.find()) {
						addProtoFileByImport(matcher.group(1).trim());
						started = true;
					}
					continue;
				} else {
					// start
					if (matcher.find()) {
						addProtoFileByImport(matcher.group(1).trim());
						continue;
					} else {
						// import段结束，停止扫描当前文件
						break;
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	private static void addProtoFileByImport(String importString) {
		// Only imports whose text contains "proto" anywhere are looked up.
		if (!importString.contains("proto")) {
			return;
		}
		// The lookup key is the last dotted segment, so "a.b.proto.Msg.LoginReq" is looked up as
		// "LoginReq".
		String[] segments = importString.split("\\.");
		if (CONTAINER.containsKey(segments[segments.length - 1])) {
			TARGET_PROTO_FILE.add(CONTAINER.get(segments[segments.length - 1]));
		}
	}

	private static void writeTargetFile() {
		File sourceFile = new File(PROTO_BASE_PATH);
		// java.io.File drops the trailing separator, so the parent is the directory that contains
		// the proto base, and target.txt lands beside it.
		String targetTxtPath = sourceFile.getParent();
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(targetTxtPath + System.getProperty("file.separator") + "target.txt");
			List<String> lst = new ArrayList<String>();
			lst.addAll(TARGET_PROTO_FILE);
			// Sorting makes the output order repeatable, since HashSet iteration order is not
			// defined. Each path is ended with CRLF.
			Collections.sort(lst);
			for (String filePath : lst) {
				fileWriter.write(filePath + "\r\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fileWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
