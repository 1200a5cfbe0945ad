// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask); only the members the project calls.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;

public abstract class AbstractPostOutermostTransactionTask extends AbstractService implements IPostOutermostTransactionTask {
}
