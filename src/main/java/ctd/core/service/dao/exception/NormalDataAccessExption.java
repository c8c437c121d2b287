/*
 * Unchecked Spring DataAccessException subclass that only carries a message string and adds
 * nothing else.
 */
package ctd.core.service.dao.exception;

import org.springframework.dao.DataAccessException;

public class NormalDataAccessExption extends DataAccessException {
	
	private static final long serialVersionUID = 2809565029531645934L;

	public NormalDataAccessExption(String msg) {
        super(msg);
    }
	
}
