/*
 * Keeps lock-screen, safety and payment verification settings in d_app_safety_options, keyed by
 * user_id. getUserSafetyOptions reads a user's row, and addUserSafetyOptions creates it with both
 * timestamps. updateUserSafetyOptions overwrites it in place with a new modified time and leaves
 * created alone. Timestamps arrive from the caller as strings.
 */
package net.misara.common.repository;

import net.misara.common.model.AppSafetyOptionDO;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppSafetyOptionMapper {

    /**
     * Returns null when the user has no row yet.
     */
    @Select("select * from d_app_safety_options where user_id = #{userId}")
    AppSafetyOptionDO getUserSafetyOptions(@Param("userId") String userId);

    /**
     * Inserts all settings at once. created and modified both come from the caller, and the
     * Boolean flags and path data are bound as given, nulls included.
     */
    @Insert("insert into d_app_safety_options "
            + " (user_id, lock_screen, lock_screen_face_id, lock_screen_touch_id, show_lock_screen_gesture_path, "
            + "lock_screen_gesture_path_data, "
            + "  safety_face_id, safety_touch_id, safety_gesture_path_data, pay_with_face_id, pay_with_touch_id, "
            + "payment_password, created, modified) "
            + " values(#{userId}, #{lockScreen}, #{lockScreenFaceId}, #{lockScreenTouchId}, "
            + "#{showLockScreenGesturePath}, #{lockScreenGesturePathData}, "
            + "  #{safetyFaceId}, #{safetyTouchId}, #{safetyGesturePathData}, #{payWithFaceId}, "
            + "#{payWithTouchId}, #{paymentPassword}, #{created}, #{modified})")
    int addUserSafetyOptions(@Param("userId") String userId, @Param("lockScreen") Boolean lockScreen,
                             @Param("lockScreenFaceId") Boolean lockScreenFaceId,
                             @Param("lockScreenTouchId") Boolean lockScreenTouchId,
                             @Param("showLockScreenGesturePath") Boolean showLockScreenGesturePath,
                             @Param("lockScreenGesturePathData") String lockScreenGesturePathData,
                             @Param("safetyFaceId") Boolean safetyFaceId,
                             @Param("safetyTouchId") Boolean safetyTouchId,
                             @Param("safetyGesturePathData") String safetyGesturePathData,
                             @Param("payWithFaceId") Boolean payWithFaceId,
                             @Param("payWithTouchId") Boolean payWithTouchId,
                             @Param("paymentPassword") String paymentPassword,
                             @Param("created") String created,
                             @Param("modified") String modified);

    /**
     * Replaces every setting column with the given argument, so a null argument stores null
     * instead of keeping the old value; to change one setting, pass the current values for the
     * rest. Returns 0 when no row matches the user, which tells the caller the row still has to be
     * created with addUserSafetyOptions.
     */
    @Update("update d_app_safety_options set "
            + "lock_screen = #{lockScreen}, lock_screen_face_id = #{lockScreenFaceId}, "
            + "lock_screen_touch_id = #{lockScreenTouchId}, "
            + "lock_screen = #{lockScreen}, "
            + " show_lock_screen_gesture_path = #{showLockScreenGesturePath}, "
            + "lock_screen_gesture_path_data = #{lockScreenGesturePathData}, "
            + " safety_face_id = #{safetyFaceId}, safety_touch_id = #{safetyTouchId},"
            + " safety_gesture_path_data = #{safetyGesturePathData}, "
            + " pay_with_face_id = #{payWithFaceId}, pay_with_touch_id = #{payWithTouchId}, "
            + " payment_password = #{paymentPassword}, "
            + " modified = #{modified}"
            + " where user_id = #{userId}")
    int updateUserSafetyOptions(@Param("userId") String userId, @Param("lockScreen") Boolean lockScreen,
                                @Param("lockScreenFaceId") Boolean lockScreenFaceId,
                                @Param("lockScreenTouchId") Boolean lockScreenTouchId,
                                @Param("showLockScreenGesturePath") Boolean showLockScreenGesturePath,
                                @Param("lockScreenGesturePathData") String lockScreenGesturePathData,
                                @Param("safetyFaceId") Boolean safetyFaceId,
                                @Param("safetyTouchId") Boolean safetyTouchId,
                                @Param("safetyGesturePathData") String safetyGesturePathData,
                                @Param("payWithFaceId") Boolean payWithFaceId,
                                @Param("payWithTouchId") Boolean payWithTouchId,
                                @Param("paymentPassword") String paymentPassword,
                                @Param("modified") String modified);

}
