/*
 * Copies an SCM's token, description, connection parameters and matching patterns into final
 * fields for the client. One constructor reads a Scm, another takes the values from an InitData
 * holder, and a protected no-argument constructor leaves everything null.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.client.IScm;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.ReflectionToStringBuilder2;
import org.apache.commons.lang3.ObjectUtils;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMScm implements IScm
{
	@Convert
	private final String token;
	@Convert
	private final String displayName;
	@Convert
	private final ScmConnectionParameters serverConfig;
	@Convert
	private final ScmMatchingPatterns serverMatchingPatterns;

	/**
	 * No-argument constructor; every final field must be assigned, so each one is null.
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	protected DMScm()
	{
		token = null;
		displayName = null;
		serverConfig = null;
		serverMatchingPatterns = null;
	}

	public DMScm(Scm scm)
	{
		// When the Scm has no SCM system, the token comes from NoneSystem.INSTANCE instead of
		// failing on null.
		token = ObjectUtils.defaultIfNull(scm.getScmSystem(), NoneSystem.INSTANCE).getToken();
		displayName = scm.getDescription();
		serverConfig = ScmConnectionParameters.copy(scm.getConnectionParams());
		final ScmConfig scmConfig = scm.getScmConfig();
		// Without a ScmConfig there are no matching patterns, and getServerMatchingPatterns
		// returns null.
		if (scmConfig != null)
			serverMatchingPatterns = ScmMatchingPatterns.copy(scmConfig.getScmMatchingPatterns());
		else
			serverMatchingPatterns = null;
	}

	/**
	 * Null initData, sent when the SCM details have not changed, leaves every field null.
	 */
	public DMScm(InitData initData)
	{
		token = initData == null ? null : initData.token;
		displayName = initData == null ? null : initData.displayName;
		serverConfig = initData == null ? null : initData.serverConfig;
		serverMatchingPatterns = initData == null ? null : initData.serverMatchingPatterns;
	}

	public String getToken()
	{
		return token;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Returned through the interface type, so callers see IScmConnectionParameters and not the
	 * concrete class.
	 */
	public IScmConnectionParameters getServerConfiguration()
	{
		return serverConfig;
	}

	public IScmMatchingPatterns getServerMatchingPatterns()
	{
		return serverMatchingPatterns;
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

	/**
	 * Plain value holder with no getters; DMScm reads its private fields directly, which Java
	 * allows because InitData is nested inside it.
	 */
	public static class InitData
	{
		private final String token;
		private final String displayName;
		private final ScmConnectionParameters serverConfig;
		private final ScmMatchingPatterns serverMatchingPatterns;

		public InitData(String token, String displayName, ScmConnectionParameters serverConfig,
				ScmMatchingPatterns serverMatchingPatterns)
		{
			this.token = token;
			this.displayName = displayName;
			this.serverConfig = serverConfig;
			this.serverMatchingPatterns = serverMatchingPatterns;
		}
	}
}
