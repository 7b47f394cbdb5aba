/*
 * Response that wraps a Notify holding six on/off notification flags. setMD5Data ignores its
 * argument and SignKeyName returns null. Notify is an inner, non-static class, so each Notify is
 * bound to an enclosing CResponseNotifyBody and can only be created through one, as this class's
 * field initializer does. Equality, hash and text form of the outer object delegate to the
 * Notify's flag-by-flag versions.
 */
package net.misara.merchant.controller.organisation.responsebody;

import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Component
public class CResponseNotifyBody extends ResponseBody{

    /**
     * Created together with the outer object, so getNotifications returns a Notify with every flag
     * false until a setter changes it or setNotifications replaces it.
     */
    private Notify notifications = new Notify();

    @Override
    public void setMD5Data(String md5) {

    }

    @Override
    public String SignKeyName() {
        return null;
    }

    public Notify getNotifications() {
        return notifications;
    }

    public void setNotifications(Notify notifications) {
        this.notifications = notifications;
    }

    /**
     * Delegates to Notify.equals, so two responses are equal when all six flags match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CResponseNotifyBody)) return false;
        CResponseNotifyBody other = (CResponseNotifyBody) o;
        if (!other.canEqual(this)) return false;
        Object this$notifications = this.getNotifications();
        Object other$notifications = other.getNotifications();
        if (this$notifications == null ? other$notifications != null : !this$notifications.equals(other$notifications))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof CResponseNotifyBody;
    }

    /**
     * A null Notify gives 1*59+43 = 102. Otherwise the result is 59 plus the Notify's hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $notifications = this.getNotifications();
        result = result * PRIME + ($notifications == null ? 43 : $notifications.hashCode());
        return result;
    }

    public String toString() {
        return "CResponseNotifyBody(notifications=" + this.getNotifications() + ")";
    }

    @Component
    public class Notify {
        /**
         * All six flags are primitives, so they default to false and can never be null.
         */
        private boolean invoice;
        private boolean settlement;
        private boolean online;
        private boolean system;
        private boolean activity;
        private boolean account;

        public boolean isInvoice() {
            return invoice;
        }

        public boolean isSettlement() {
            return settlement;
        }

        public boolean isOnline() {
            return online;
        }

        public boolean isSystem() {
            return system;
        }

        public boolean isActivity() {
            return activity;
        }

        public boolean isAccount() {
            return account;
        }

        public void setInvoice(boolean invoice) {
            this.invoice = invoice;
        }

        public void setSettlement(boolean settlement) {
            this.settlement = settlement;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public void setSystem(boolean system) {
            this.system = system;
        }

        public void setActivity(boolean activity) {
            this.activity = activity;
        }

        public void setAccount(boolean account) {
            this.account = account;
        }

        /**
         * Compares the six flags one by one and returns false at the first difference.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Notify)) return false;
            Notify other = (Notify) o;
            if (!other.canEqual(this)) return false;
            if (this.isInvoice() != other.isInvoice()) return false;
            if (this.isSettlement() != other.isSettlement()) return false;
            if (this.isOnline() != other.isOnline()) return false;
            if (this.isSystem() != other.isSystem()) return false;
            if (this.isActivity() != other.isActivity()) return false;
            if (this.isAccount() != other.isAccount()) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof Notify;
        }

        /**
         * Folds in 79 for a true flag and 97 for a false one, using multiplier 59. With invoice
         * false, the first step gives 1*59+97 = 156; with invoice true it gives 138.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isInvoice() ? 79 : 97);
            result = result * PRIME + (this.isSettlement() ? 79 : 97);
            result = result * PRIME + (this.isOnline() ? 79 : 97);
            result = result * PRIME + (this.isSystem() ? 79 : 97);
            result = result * PRIME + (this.isActivity() ? 79 : 97);
            result = result * PRIME + (this.isAccount() ? 79 : 97);
            return result;
        }

        /**
         * Prints all six flags as true or false.
         */
        public String toString() {
            return "CResponseNotifyBody.Notify(invoice=" + this.isInvoice() + ", settlement=" + this.isSettlement() + ", online=" + this.isOnline() + ", system=" + this.isSystem() + ", activity=" + this.isActivity() + ", account=" + this.isAccount() + ")";
        }
    }
}
