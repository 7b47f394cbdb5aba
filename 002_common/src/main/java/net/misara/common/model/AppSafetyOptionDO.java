/*
 * Carries one user's app security settings as a plain Lombok data object with generated accessors,
 * equality and a builder.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppSafetyOptionDO implements Serializable {

    private int id;

    private String userId;

    private String paymentPassword;

    /**
     * Flags use Boolean wrappers, so each may be null as well as true or false; the builder leaves
     * unset ones null.
     */
    private Boolean lockScreen;

    private Boolean lockScreenFaceId;

    private Boolean lockScreenTouchId;

    private Boolean showLockScreenGesturePath;

    private String lockScreenGesturePathData;

    private Boolean safetyFaceId;

    private Boolean safetyTouchId;

    private String safetyGesturePathData;

    private Boolean payWithFaceId;

    private Boolean payWithTouchId;

    private String created;

    private String modified;
}
