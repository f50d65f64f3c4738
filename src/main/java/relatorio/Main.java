/*
 * Command-line entry point that prints help, rejects an empty call, or runs renderiza and prints
 * the generated path; any error prints a message and exits with status 1.
 */
package relatorio;

import java.util.Date;

public class Main {
	public static void main(String[] args){	
		try {
			// One argument other than help goes on to renderiza, which then fails for lack of a
			// report name and lands in the generic handler.
			if (args.length == 1 && args[0].equals("help")){
				System.out.println(JDanfe.getMensagemHelp());
				System.exit(0);
			}else if (args.length < 1){
				System.out.println("[JDanfe] Parametros necessarios nao foram informados para execucao da rotina.");
				System.out.println(JDanfe.getMensagemHelp());				
				System.exit(1);
			}else{				
				String arquivoGerado = (new JDanfe()).renderiza(args);
				System.out.println(arquivoGerado);				
			}
		} catch(JDanfeException jde){
			System.out.println(jde.getMessage());
			System.exit(1);
		}catch (Exception e) {			
			// Other exceptions are logged with the time, their first stack frame and the full
			// trace.
			System.out.println("["+JDanfe.df.format(new Date())+"] JDanfe Exception Main:"+e.getMessage());
			System.out.println("Classe: "+e.getStackTrace()[0].getClassName()+" Metodo: "+e.getStackTrace()[0].getMethodName()+" Linha: "+e.getStackTrace()[0].getLineNumber());
			e.printStackTrace();
			System.exit(1);
		}
	}
}
