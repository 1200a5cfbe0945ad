package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

import java.util.logging.Logger;

public enum SignatureStatus implements IHasId{
	SIGNED('S', "Signed") {
		@Override
		public <T> T accept(ISignatureStatusVisitor<T> visitor){
			return visitor.visitSigned();
		}
	},
	DECLINED('D', "Declined") {
		@Override
		public <T> T accept(ISignatureStatusVisitor<T> visitor){
			return visitor.visitDeclined();
		}
	},
	@ConvertDefault 
	UNSIGNED('U', "Pending signature") {
		@Override
		public <T> T accept(ISignatureStatusVisitor<T> visitor){
			return visitor.visitUnsigned();
		}
	};
	
	private final char charCode;
	private final String displayName;
	
	private static final Logger LOG = Logger.getLogger(SignatureStatus.class.getName());
	
	private SignatureStatus(char charCode, String displayName){
		this.charCode = charCode;
		this.displayName = displayName;
	}
	
	public char getCharCode(){
		return charCode;
	}
	
	public String getDisplayName() {
		return displayName;
	}

    /**
     * The id is the char code widened to int. For example, SIGNED gives 83, DECLINED 68 and
     * UNSIGNED 85.
     */
    @Override
	public Integer getId(){
		return (int)charCode;
	}
	
	public static SignatureStatus fromCharCode(char c){
		for (SignatureStatus s : SignatureStatus.values()){
			if (c == s.getCharCode()){
				return s;
			}
		}
		LOG.warning("Returning default value for SignatureStatus. Received char code:" + c);
		return SignatureStatus.UNSIGNED;
	}

	public static interface ISignatureStatusVisitor<T>
	{
		public T visitUnsigned();
		public T visitDeclined();
		public T visitSigned();
	}
	
	public abstract <T> T accept(ISignatureStatusVisitor<T> visitor);
	
	/**
	 * Return the disabled "Sign Off" button string based on statuses that are passed in.
	 * 
	 * @param reviewSignatureStatus The {@link SignatureStatus} that the {@link IReviewSummary} has.
	 * @param currentParticipantSignatureStatus 
	 * 							The {@link SignatureStatus} of the {@link IReviewParticipant} of the logged in user. 
	 * 							May be null.
	 * @param isUserRequiredToSign Whether the logged in user is allowed to sign the {@link IReviewSummary}
	 * @return Null if the button should not be disabled, the disabled button string otherwise 
	 */
	public static String getNoSignStatusText(final SignatureStatus reviewSignatureStatus, 
											 final SignatureStatus currentParticipantSignatureStatus, 
											 final boolean isUserRequiredToSign){
		// Checked in order: review status, then the participant's status, then the requirement.
		// reviewSignatureStatus must be non-null, because null is not UNSIGNED and its display
		// name is read. For example, DECLINED gives "This Review has been Declined".
		if (reviewSignatureStatus != SignatureStatus.UNSIGNED){
			return "This Review has been " + reviewSignatureStatus.getDisplayName();
		}
		
		// A null participant status is treated like UNSIGNED and falls through to the next check.
		if (currentParticipantSignatureStatus != null && currentParticipantSignatureStatus != SignatureStatus.UNSIGNED){
			return "You have already " + currentParticipantSignatureStatus.getDisplayName() + " this Review"; 
		}
	
		if (!isUserRequiredToSign){
			return "This Review is pending Sign Off";
		}
		
		// Null means the button stays enabled.
		return null;
	}
}
