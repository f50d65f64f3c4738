/*
 * Tests JDanfe rendering end to end against an in-memory H2 database: a one-time setup creates and
 * fills the cliente table, creates the output folders and compiles the clientes report, then each
 * test renders through JDanfe.renderiza or runs relatorio.Main in a child JVM. The PDF, HTML and
 * XLS tests read the produced file back and check that only the SP rows appear. Other tests check
 * error messages, connection cleanup, that a failed XLS export leaves no file, and binding of
 * values by seq. All tests share the database and target/saida, so tests that rename the table or
 * the folder restore them in finally blocks.
 */
package relatorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class JDanfeTest {

	@BeforeAll
	static void preparaBancoERelatorio() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection is dropped,
		// so later connections to jdanfe see the same table; two of the three rows have uf SP.
		DriverManager.getConnection("jdbc:h2:mem:jdanfe;DB_CLOSE_DELAY=-1", "sa", "").createStatement().execute(
				"CREATE TABLE cliente (nome VARCHAR(40), uf VARCHAR(2));"
				+ "INSERT INTO cliente VALUES ('Ana', 'SP'), ('Bruno', 'RJ'), ('Carla', 'SP')");
		new File("target/saida").mkdirs();
		new File("target/relatorios").mkdirs();
		// O jdtcore 3.1 do JasperReports 4.7.1 nao le as classes do JDK 17
		System.setProperty("jasper.reports.compiler.class", "net.sf.jasperreports.engine.design.JRJavacCompiler");
		// Compiled once before any test, writing the .jasper file under target/relatorios.
		JasperCompileManager.compileReportToFile("src/test/resources/relatorio/clientes.jrxml", "target/relatorios/clientes.jasper");
	}

	/** Roda relatorio.Main numa JVM filha; devolve o codigo de saida seguido do que ela imprimiu. */
	static String executaMain(String... args) throws Exception {
		// Uses the same java binary and classpath as the test JVM, so the child sees the same
		// classes and resources.
		List<String> comando = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "relatorio.Main"));
		comando.addAll(Arrays.asList(args));
		File saida = File.createTempFile("main", ".txt", new File("target"));
		// Stderr is merged into the file so error text is captured too; writing to a file rather
		// than a pipe means the child cannot block on a full buffer.
		Process processo = new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(saida).start();
		// The result starts with the exit code, e.g. "0\n" followed by everything the child
		// printed.
		return processo.waitFor() + "\n" + new String(Files.readAllBytes(saida.toPath()), "UTF-8");
	}

	static String gera(String tipo) throws Exception {
		// Arguments are output type, report name and one value, SP.
		File arquivo = new File(new JDanfe().renderiza(new String[] { tipo, "clientes", "SP" }));
		// Paths are compared as absolute files, so a relative result still matches.
		assertEquals(new File("target/saida").getAbsoluteFile(), arquivo.getParentFile());
		return arquivo.getPath();
	}

	static void confereLinhas(String texto) {
		// The extracted text is the failure message, which shows what was actually rendered.
		assertTrue(texto.contains("Ana") && texto.contains("Carla"), texto);
		assertFalse(texto.contains("Bruno"), texto);
	}

	static String erro(String... args) {
		return assertThrows(JDanfeException.class, () -> new JDanfe().renderiza(args)).getMessage();
	}

	@Test
	void helpImprimeOUsoESaiComZero() throws Exception {
		// The trailing newline means the help text must be printed as a whole line and nothing
		// else.
		assertEquals("0\n" + JDanfe.getMensagemHelp() + "\n", executaMain("help"));
	}

	@Test
	void semArgumentoAvisaESaiComUm() throws Exception {
		String saida = executaMain();
		assertTrue(saida.startsWith("1\n[JDanfe] Parametros necessarios nao foram informados"), saida);
		assertTrue(saida.contains(JDanfe.getMensagemHelp()), saida);
	}

	@Test
	void geraPdf() throws Exception {
		confereLinhas(new PdfTextExtractor(new PdfReader(gera("pdf"))).getTextFromPage(1));
	}

	@Test
	void geraHtml() throws Exception {
		confereLinhas(new String(Files.readAllBytes(new File(gera("html")).toPath()), "UTF-8"));
	}

	@Test
	void geraXls() throws Exception {
		confereLinhas(new ExcelExtractor(new HSSFWorkbook(new FileInputStream(gera("xls")))).getText());
	}

	@Test
	void configuracaoOuValoresErradosTerminamEmJDanfeException() {
		// Only the end of each message is compared; each case names a different report entry.
		assertTrue(erro("pdf", "inexistente", "SP").endsWith("Relatorio informado nao foi encontrado no arquivo de configuracoes."));
		assertTrue(erro("pdf", "clientes", "SP", "RJ").endsWith("diferente da informada na execucao."));
		assertTrue(erro("pdf", "zero", "SP").endsWith("O valor atributo 'seq' nao pode ser zero(0)."));
		assertTrue(erro("pdf", "lacuna", "SP", "Ana").endsWith("A sequencia dos parametros do arquivo de configuracao nao esta valida"));
		assertTrue(erro("pdf", "semseq", "SP").endsWith("Nao foi informado o atributo 'seq' para a configuracao do relatorio."));
		assertTrue(erro("pdf", "vazio", "SP").endsWith("Nao foi informado o atributo 'valor' para a configuracao do relatorio."));
	}

	@Test
	void falhaAoPreencherFechaAConexao() throws Exception {
		// A second connection counts sessions before and after, so a connection left open by the
		// failed fill would raise the count.
		Statement banco = DriverManager.getConnection("jdbc:h2:mem:jdanfe", "sa", "").createStatement();
		String sessoes = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
		ResultSet antes = banco.executeQuery(sessoes);
		antes.next();
		int abertas = antes.getInt(1);
		// Renaming the table makes the report query fail during filling; the finally block
		// restores it for the other tests.
		banco.execute("ALTER TABLE cliente RENAME TO cliente_guardado");
		try {
			assertThrows(JRException.class, () -> gera("pdf"));
		} finally {
			banco.execute("ALTER TABLE cliente_guardado RENAME TO cliente");
		}
		ResultSet depois = banco.executeQuery(sessoes);
		depois.next();
		assertEquals(abertas, depois.getInt(1));
	}

	@Test
	void falhaAoExportarXlsNaoDeixaArquivo() throws Exception {
		// Mais linhas do que cabem numa planilha xls (65536)
		DriverManager.getConnection("jdbc:h2:mem:jdanfe", "sa", "").createStatement().execute(
				"INSERT INTO cliente SELECT 'c' || X, 'XX' FROM SYSTEM_RANGE(1, 70000)");
		int arquivos = new File("target/saida").list().length;
		assertThrows(IllegalArgumentException.class, () -> new JDanfe().renderiza(new String[] { "xls", "clientes", "XX" }));
		assertEquals(arquivos, new File("target/saida").list().length);
	}

	@Test
	void valoresSaoLigadosPelaSeqENaoPelaOrdemNoArquivo() throws Exception {
		Map esperado = new HashMap();
		esperado.put("primeiro", "x");
		esperado.put("segundo", "y");
		// In the ordem entry, x and y are bound to primeiro and segundo by their seq values.
		assertEquals(esperado, new JDanfe().getParametros(new String[] { "pdf", "ordem", "x", "y" }));
	}

	@Test
	void pastaDeSaidaInexistenteTerminaEmJDanfeException() {
		File saida = new File("target/saida"), guardada = new File("target/saida-guardada");
		// renameTo returns false on failure, so asserting it proves the folder is really gone.
		assertTrue(saida.renameTo(guardada));
		try {
			assertTrue(erro("pdf", "clientes", "SP").endsWith("Diretório de saida nao foi encontrado ou nao existe."));
		} finally {
			guardada.renameTo(saida);
		}
	}
}
