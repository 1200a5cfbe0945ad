// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector); only the members the project calls.
package com.ibm.team.process.common.advice.runtime;

public interface IParticipantInfoCollector {
}
