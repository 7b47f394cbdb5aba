/*
 * Lists the possible match results, each with an integer code and a text flag. getEnum looks a
 * result up by its flag.
 */
package net.misara.common.domain;

public enum WorldCupResultType {

	NONE(0, "NONE"),
	WIN(1, "win"),
	DRAW(2, "draw"),
	LOSE(3, "lose")
	;
	
	private int code;
    private String flag;
    WorldCupResultType(int code, String flag) {
        this.code = code;
        this.flag = flag;
    }


    public int getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the code seen everywhere
     * in the process.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Matching is exact and case-sensitive. "none" returns null because NONE's flag is uppercase,
     * and a null desc also returns null.
     */
    public static WorldCupResultType getEnum(String desc){
        WorldCupResultType[] enums = WorldCupResultType.values();
        int c = enums.length;
        for (int i =0; i<c; i++){
            if(enums[i].getFlag().equals(desc)){
                return enums[i];
            }
        }
        return null;
    }
    
}
