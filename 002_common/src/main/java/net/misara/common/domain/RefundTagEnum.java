/*
 * Refund states with ids 0 to 4. getTagById finds the constant whose id equals the argument, so 2
 * gives FULL.
 */
package net.misara.common.domain;

public enum RefundTagEnum {

    NOT(0), PARTIAL(1), FULL(2), EXPIRED(3), NOTSUPPORT(4);

    private Integer id;

    RefundTagEnum(Integer id){
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer tagId) {
        this.id = tagId;
    }

    public static RefundTagEnum getTagById(Integer id) {
        for (RefundTagEnum statry : RefundTagEnum.values()){
            // Calling equals on the stored id means a null or unknown argument returns null rather
            // than throwing.
            if (statry.getId().equals(id)){
                return statry;
            }
        }
        return null;
    }

}
