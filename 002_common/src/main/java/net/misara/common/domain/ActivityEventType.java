/*
 * Names the activity events, each with a numeric code and a readable description, and finds an
 * event from its exact description.
 */
package net.misara.common.domain;

public enum ActivityEventType
{
    REGISTER(0, "Register as a new user"),
    INVITATION_1(1, "The 1st user you have invited"),
    INVITATION_2(2, "The 2nd user you have invited"),
    INVITATION_3(3, "The 3rd user you have invited"),

    OLD_USER_LOGIN(4, "Login as a old user");

    private int code;

    private String flag;

    private ActivityEventType(int code, String flag)
    {
        this.code = code;
        this.flag = flag;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getFlag()
    {
        return flag;
    }

    public void setFlag(String flag)
    {
        this.flag = flag;
    }

    /**
     * Uses case-sensitive equals, so only the exact text, such as "Register as a new user",
     * returns REGISTER. Any other string, including null, returns null, and callers must handle
     * that.
     */
    public static ActivityEventType getEnum(String desc)
    {
        ActivityEventType[] enums = ActivityEventType.values();
        int c = ActivityEventType.values().length;
        for (int i = 0; i < c; i++)
        {
            if (enums[i].getFlag().equals(desc))
            {
                return enums[i];
            }
        }
        return null;
    }

}
