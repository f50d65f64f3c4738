/*
 * Produces a report file from command-line arguments. renderiza reads config.properties for the
 * output folder, report folder and database settings. It then maps the arguments after the format
 * and report name to named report parameters, fills the compiled report over a JDBC connection and
 * exports it as PDF, HTML or XLS. Parameter names come from parametros.xml, where each item of a
 * relatorio element gives a position in seq and a name in its text; getParametros resolves them
 * through getRelatorio, validaConfiguracaoRelatorio and getParametrosRelatorio. getConnection
 * reads prop, so renderiza must load prop before getConnection is called.
 */
package relatorio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JDanfe {
    public static SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");	
	
	public Properties prop = new Properties();

	public static String getMensagemHelp() {
		String msg = "\n\tIMPORTANTE: OS PARAMETROS DEVEM SER INFORMADOS CONFORME DEFINIDOS NO ARQUIVO DE CONFIGURACAO!!!";
		msg = msg + "\n\tCOMANDO: Relatorio.jar [tipo de relatorio (pdf,html ou xls)] [nome relatorio] <parametro 1> <parametro 2> <parametro N>";
		return msg;
	}
	
	/**
	 * params[0] is the output format, params[1] the report name, and the rest follow the report's
	 * seq order. Returns the absolute path of the written file, which is named with
	 * System.nanoTime() so that each run gets its own name, such as one ending in 123456789.pdf.
	 */
	public String renderiza(String[] params) throws JDanfeException, Exception {
		prop.load(this.getClass().getResourceAsStream("config.properties"));
		File diretorioUsuDocsEmpresa = new File(prop.getProperty("jdanfe.saida"));
		String extensaoDoArquivo;
		// The folder named by jdanfe.saida must already exist; otherwise the run stops with a
		// JDanfeException before any report work starts.
		if (diretorioUsuDocsEmpresa.exists()) {
			if (!diretorioUsuDocsEmpresa.exists())
				diretorioUsuDocsEmpresa.mkdirs();
			extensaoDoArquivo = params[0];
			/*****************************************************************************
			 * Retorna o nome completo do arquivo(PATH+NOME+EXTENSÃO)
			 *****************************************************************************/
			String nomeCaminho = diretorioUsuDocsEmpresa.getAbsolutePath() + File.separator + System.nanoTime() + "." + extensaoDoArquivo;
			// Arguments are resolved before the report is loaded, so a wrong count or a bad
			// configuration fails without touching the database.
			Map parametros = getParametros(params);
			parametros.put("caminhoRelatorio", prop.getProperty("jdanfe.relatorio"));
			// The property is joined to the name with no separator, so it must end with one; a
			// folder value of /rel/ and the name nota give /rel/nota.jasper.
			String nomeArquivoRelatorio = prop.getProperty("jdanfe.relatorio").concat(params[1]).concat(".jasper");
			JasperReport relatorioCompilado = (JasperReport) JRLoader.loadObject(nomeArquivoRelatorio);
			Locale localeRelatorio = new Locale("pt", "BR");
			parametros.put("REPORT_LOCALE", localeRelatorio);
			// The connection is only used for filling, so the finally block closes it right after
			// fillReport, whether or not filling throws.
			Connection conexao = getConnection();
			JasperPrint impressao;
			try {
				impressao = JasperFillManager.fillReport(relatorioCompilado, parametros, conexao);
			} finally {
				conexao.close();
			}
			// Formats are compared case-insensitively, so PDF and pdf both pick the PDF exporter;
			// any other format writes no file, though the path is still returned.
			if (extensaoDoArquivo.toLowerCase().equals("pdf"))
				JasperExportManager.exportReportToPdfFile(impressao, nomeCaminho);
			else if (extensaoDoArquivo.toLowerCase().equals("html"))
				JasperExportManager.exportReportToHtmlFile(impressao, nomeCaminho);
			else if (extensaoDoArquivo.toLowerCase().equals("xls")) {
				// XLS output is built in memory, and the bytes are then copied to the target file,
				// whose stream is closed even if the write fails.
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				JRXlsExporter exporterXLS = new JRXlsExporter();			
				exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, impressao);			
				exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, byteArrayOutputStream);
				exporterXLS.exportReport();
				FileOutputStream outputStream = new FileOutputStream(new File(nomeCaminho));
				try {
					outputStream.write(byteArrayOutputStream.toByteArray());
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			}

			/*****************************************************************************
			 * Saida do nome do arquivo
			 *****************************************************************************/
			return nomeCaminho;
		} else
			throw new JDanfeException("Diretório de saida nao foi encontrado ou nao existe.");
	}
	
	/**
	 * Uses the jdanfe.bd.* keys in prop. If the first attempt throws, it retries once with the
	 * same settings. If the retry also fails, it logs the time and the first stack frame and ends
	 * the process with status 1, so a normal return always carries a connection.
	 */
	public Connection getConnection() throws Exception {
		String driver = prop.getProperty("jdanfe.bd.driver");
		String url = prop.getProperty("jdanfe.bd.url");
		String user = prop.getProperty("jdanfe.bd.usuario");
		String password = prop.getProperty("jdanfe.bd.senha");		
		Connection con = null;
		// This runs outside the try, so an unloadable jdanfe.bd.driver class fails the call at
		// once and skips the retry.
		Class.forName(driver);
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			con = DriverManager.getConnection(url, user, password);
		} catch (Exception ex) {
			// Segunda tentativa de conexao
			try {
				if (con != null)
					con.close();
				con = DriverManager.getConnection(url, user, password);
			} catch (Exception e) {		
				System.out.println("["+df.format(new Date())+"] JDanfe Exception getConnection:"+e.getMessage());
				System.out.println("Classe: "+e.getStackTrace()[0].getClassName()+" Metodo: "+e.getStackTrace()[0].getMethodName()+" Linha: "+e.getStackTrace()[0].getLineNumber());				
				System.exit(1);
			}
		}
		return con;
	}
	
	/**
	 * Returns a map from parameter name to argument text. It throws JDanfeException when the
	 * report exists but lists no item, which shows up as an empty result from getRelatorio.
	 */
	public Map getParametros(String[] params) throws Exception,JDanfeException {
		// O Parametro 1 é sempre o tipo
		// O Parametro 2 é sempre o nome do relatorio
		String nomeRelatorio = params[1];
		String[] parametrosSistema =
				filtraParametrosSistema(params);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(this.getClass().getResourceAsStream("parametros.xml"));
		Map result = getRelatorio(doc, nomeRelatorio);
		if (result != null && !result.isEmpty())
			return getParametrosRelatorio(result, parametrosSistema);
		else
			throw new JDanfeException("Relatorio nao incluso no arquivos de parametros do JDanfe. Favor inserir as informacoes necessarias no arquivo.");
	}
	
	/*****************************************************************************
	 * Retira os dois primeiros parametros da chamada da execução, pois não são
	 * inclusos no arquivo de parametros
	 *****************************************************************************/
	public String[] filtraParametrosSistema(String[] args) {
		// Drops the format and the report name, so {pdf, nota, a, b} becomes {a, b}; an array
		// shorter than two gives a negative size and throws.
		String[] novo = new String[args.length - 2];
		int count = 0;
		for (int i = 0; i < args.length; i++) {
			if (i > 1) {
				novo[count] = args[i];
				count++;
			}

		}
		return novo;
	}

	/**
	 * Returns the seq-to-name map for the named report. It throws JDanfeException if the report is
	 * missing, if an item has no seq, a seq of "0" or no text, or if the keys are not exactly 1 to
	 * n.
	 */
	public Map getRelatorio(Document doc, String nomeRelatorio) throws Exception,JDanfeException {
		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xpath = xFactory.newXPath();
		// O nome do relatorio entra na expressao como variavel, nao como texto
		xpath.setXPathVariableResolver(variavel -> nomeRelatorio);
		// TreeMap keeps the seq numbers in order, and a repeated seq overwrites the earlier name,
		// which leaves the map smaller than the item count.
		Map params = new TreeMap();
		XPathExpression expr = xpath.compile("//relatorio[@nome=$nome]");
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		
		/******************************************************************************
		 * Validação dos parametros do arquivo de configuração do relatorio
		 * Uma das validações a ser feita é verificar se o relatório
		 * está incluído no arquivo
		 ******************************************************************************/
		if (nodes.getLength() < 1)
			throw new JDanfeException("Relatorio informado nao foi encontrado no arquivo de configuracoes.");
		else {
			expr = xpath.compile("//relatorio[@nome=$nome]/item");
			nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			xFactory = null;
			xpath = null;
			String seq = "";
			String valor = "";

			for (int i = 0; i < nodes.getLength(); i++) {
				// getAttribute yields an empty string when seq is absent, which the check below
				// catches; a non-numeric seq later makes Integer.parseInt throw
				// NumberFormatException.
				seq = ((Element) nodes.item(i)).getAttribute("seq");
				valor = nodes.item(i).getFirstChild() == null ? null : nodes.item(i).getFirstChild().getTextContent();
				
				/******************************************************************************
				 * Validação dos parametros do arquivo de configuração do relatorio
				 * 
				 * O atributo seq deve existir e ser maior que zero (0), 
				 * pois a sequencia registrada deve ser utilizada em uma variavel Map
				 * O atributo valor deve existir, pois atribuido a um parametro do relatório
				 ******************************************************************************/
				if (seq == null || seq.equals(""))
					throw new JDanfeException("Nao foi informado o atributo 'seq' para a configuracao do relatorio.");
				else if (seq.equals("0"))
					throw new JDanfeException("O valor atributo 'seq' nao pode ser zero(0).");
				else if (valor == null)
					throw new JDanfeException("Nao foi informado o atributo 'valor' para a configuracao do relatorio.");
				else
					params.put(Integer.parseInt(seq), valor);
			}
			
			/******************************************************************************
			 * Validação dos parametros do arquivo de configuração do relatorio
			 * A validacao de sequencia é feita apos o registro dos valores do relatório,
			 * pois não temos sequencia.
			 ******************************************************************************/
			if (!validaConfiguracaoRelatorio(params))
				throw new JDanfeException("A sequencia dos parametros do arquivo de configuracao nao esta valida");
		}
		return params;
	}
	
	/**
	 * The argument at index i goes to the name stored under seq i+1, so config {1=INICIO, 2=FIM}
	 * with arguments {a, b} gives {INICIO=a, FIM=b}. The keys must run from 1 to n, which
	 * getRelatorio has already checked.
	 */
	public Map getParametrosRelatorio(Map paramConfig,String[] params) throws Exception,JDanfeException {
		Map paramsRelatorio = new HashMap();
		
		/*******************************************************************************************
		 * Validação dos parametros a serem utilizados na execução da rotina de geração dos relatórios
		 * 
		 * O total dos paramtros devem corresponder ao total de parametros definidos no arquivo de configuração
		 * 
		 *******************************************************************************************/
		if (params.length != paramConfig.size()){
			throw new JDanfeException("O quantidade de parametros definidos no arquivo de configuracao e diferente da informada na execucao."); 
		}else{					
			int count = 1;
			for (int i = 0; i < paramConfig.size(); i++) {
				String nomeParam = (String)paramConfig.get(count);
				count++;
				paramsRelatorio.put(nomeParam, params[i]);
			}
		}
		return paramsRelatorio;
	}
	
	/**
	 * Passes only when the keys are 1 to n, where n is the map size. For example, {1, 2, 3}
	 * passes, while {1, 3} fails at i = 1 because key 2 is absent. An empty map passes.
	 */
	public boolean validaConfiguracaoRelatorio(Map paramConfig) {
		boolean structOK = true;
		for (int i = 0; i < paramConfig.size(); i++) {
			structOK = paramConfig.containsKey(i + 1);
			if (!structOK)
				break;
		}
		return structOK;
	}
	
}
