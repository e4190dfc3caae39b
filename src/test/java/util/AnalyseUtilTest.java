package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AnalyseUtil keeps its state in static fields and reads its two paths once, when it is loaded, so
 * the tests share one run over the trees made here; only the write-failure test runs it again.
 */
public class AnalyseUtilTest {

	private static File root;
	private static String protoBasePath;
	private static String printed;
	private static String targetTxt;

	@BeforeClass
	public static void runOnce() throws IOException {
		root = Files.createTempDirectory("analyse").toFile();
		File protoBase = new File(root, "protobuf-sub");
		write(protoBase, "m/outer.proto", "message Outer {\n\tmessage Inner {\n\t}\n}\n");
		write(protoBase, "e/color.proto", "enum Color {\n\tRED = 0;\n}\n");
		write(protoBase, "zed.proto", "message Zed {\n}\n");
		write(protoBase, "late.proto", "message Late {\n}\n");
		write(protoBase, "plain.proto", "message Plain {\n}\n");
		write(protoBase, "skipped.txt", "message Skipped {\n}\n");
		File code = new File(root, "src");
		write(code, "x/A.java", "package x;\n\nimport com.x.proto.Zed;\nimport com.x.proto.Outer.Inner;\n"
				+ "import com.x.model.Plain;\n\nimport com.x.proto.Color;\n\npublic class A {\n}\n");
		write(code, "x/B.java", "import com.x.proto.Outer;\nimport com.x.proto.*;\npublic class B {\n"
				+ "\t// import com.x.proto.Late;\n}\n");
		write(code, "x/C.kt", "import com.x.proto.Late;\n");

		protoBasePath = protoBase.getAbsolutePath() + File.separator;
		System.setProperty("proto.base.path", protoBasePath);
		System.setProperty("code.path", code.getAbsolutePath() + File.separator);
		printed = runMain();
		targetTxt = new String(Files.readAllBytes(new File(root, "target.txt").toPath()), "UTF-8");
	}

	/**
	 * Runs the tool and returns what it printed, to standard output and standard error.
	 */
	private static String runMain() {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream captured = new PrintStream(buffer, true);
		System.setOut(captured);
		System.setErr(captured);
		try {
			AnalyseUtil.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	private static void write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Messages, enums and nested messages are indexed; a file not ending in .proto is not.
	 */
	@Test
	public void indexesMessageAndEnumNamesOfProtoFiles() {
		assertTrue(printed, printed.contains("6 message/enum found under " + protoBasePath));
	}

	/**
	 * Only imports containing "proto" are looked up, by their last segment; a file's scan ends at
	 * the first non-import line after its imports; files not ending in .java are skipped; each
	 * needed file is listed once, sorted, relative to the proto folder.
	 */
	@Test
	public void writesNeededProtoFilesBesideProtoFolder() {
		assertTrue(printed, printed.contains("3 Proto Source Files Needed for you Project"));
		assertEquals("e/color.proto\r\nm/outer.proto\r\nzed.proto\r\n", targetTxt);
	}

	/**
	 * When target.txt can't be written, the error is printed, not dropped.
	 */
	@Test
	public void reportsTargetFileThatCannotBeWritten() {
		File target = new File(root, "target.txt");
		target.delete();
		target.mkdir();
		String output = runMain();
		assertTrue(output, output.contains(target.getPath()));
	}

}
