/*
 * Checked exception for expression handling that carries only a message; the three constants are
 * message texts padded with a space on each side.
 */
package ctd.util.exp;

/**
 * 表达式处理中的异常
 *
 */
public class ExpException extends Exception {
	//表达式无法找到，或没注册
	public static final String NO_SUCH_EXPRESSION = " NO_SUCH_EXPRESSION ";
	//表达式定义错误
	public static final String EXPRESSION_DEFINE_ERROR = " EXPRESSION_DEFINE_ERROR ";
	//表达像执行中的运行时异常
	public static final String RUNTIME_ERROR = " RUNTIME_ERROR ";	
	
	private static final long serialVersionUID = 9155432820010822690L;
	
	public ExpException(String msg){
		super(msg);
	}
}
