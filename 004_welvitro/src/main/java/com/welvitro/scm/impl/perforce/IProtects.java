/*
 * Models Perforce protection levels and answers whether a granted level covers a needed
 * permission. AccessPermission is a hierarchy in which each level lists the levels it directly
 * includes, and implies walks that tree. AccessRight maps the '='-prefixed rights to exactly one
 * permission, with no inheritance. Both enums turn text into a constant through parse, and an
 * IProtects result reports through hasAccessPermission whether access was found.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ICommandLine;

interface IProtects extends ICommandLine
{
    public interface AccessLevel {
		public boolean implies( AccessPermission permission );
        public String getKey();
	}

    public static enum AccessPermission implements AccessLevel {
        /**
         * Each constant can name only earlier constants as children, because an enum constant
         * cannot refer to one declared after it. For example, ADMIN includes WRITE and REVIEW, and
         * through WRITE it also includes OPEN, READ and LIST.
         */
        LIST("list"), READ("read", LIST), OPEN("open", READ), WRITE(
                "write", OPEN), REVIEW("review", READ), ADMIN(
                "admin", WRITE, REVIEW), SUPER("super", ADMIN);

        private final String key;
        private final AccessPermission[] children;

        AccessPermission(String key, AccessPermission... children) {
            this.key = key;
            this.children = children;
        }

        /**
         * Depth-first search over the children. ADMIN.implies(LIST) goes ADMIN, WRITE, OPEN, READ,
         * LIST and returns true. REVIEW.implies(OPEN) reaches only READ and LIST, so it returns
         * false.
         */
        public boolean implies(AccessPermission permission) {
            if (this == permission) return true;
            for (AccessPermission childPermission : children)
                if (childPermission.implies(permission)) return true;
            return false;
        }
        
        public String getKey() {
            return key;
        }

        /**
         * The match on the key is exact and case-sensitive, so unknown or null text returns null.
         */
        public static AccessPermission parse(String permission) {
            for (AccessPermission testPermission : AccessPermission.values())
                if (testPermission.key.equals(permission))
                    return testPermission;
            return null;
        }

    }
    
    public static enum AccessRight implements AccessLevel {
        READ("=read", AccessPermission.READ),
        OPEN("=open", AccessPermission.OPEN),
        WRITE("=write", AccessPermission.WRITE),
        BRANCH("=branch", null);
        
        private final String key;
        private final AccessPermission permission;

        AccessRight(String key, AccessPermission permission) {
            this.key = key;
            this.permission = permission;
        }

        /**
         * Only an exact match counts. AccessRight.READ implies READ but not LIST, and BRANCH,
         * whose permission is null, matches only a null argument.
         */
        public boolean implies(AccessPermission permission) {
            if (this.permission == permission)
                return true;
            else
                return false;
        }

        public String getKey() {
            return key;
        }

        /**
         * The keys keep the leading '=', so parse("=read") gives READ while parse("read") gives
         * null.
         */
        public static AccessRight parse(String right) {
            for (AccessRight testRight : AccessRight.values())
                if (testRight.key.equals(right))
                    return testRight;
            return null;
        }

    }

	boolean hasAccessPermission(AccessPermission permission);
}
