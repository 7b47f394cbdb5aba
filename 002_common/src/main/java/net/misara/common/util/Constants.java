/*
 * Groups shared constant values in nested final holder classes: paging sizes, a request attribute
 * key, configuration keys, mail subjects, file names, currency symbols and MyBatis parameter
 * names. Each value is read as Constants.Group.NAME.
 */
package net.misara.common.util;

public final class Constants {

    /**
     * Boxed Integer values, so a comparison with another Integer should use equals rather than ==.
     */
    public static final Integer PAGE_SIZE_DEFAULT = 20;
    public static final Integer PAGE_SIZE_MAX = 200;

    public static final String ATTR_LOGIN_CONTEXT = "attr.login.context";

    /**
     * Five codes, 0 through 4, kept as one comma-separated string, not as a list.
     */
    public static final String DEFAULT_PAYMENT_GATEWAY = "0,1,2,3,4";

    public static final String CSV_FILENAME_TRANSACTION = "transactions.csv";

    public static final int DEFAULT_DECIMALS = 2;

    /**
     * As a DecimalFormat pattern this always prints at least one integer digit and exactly two
     * decimals, matching DEFAULT_DECIMALS; 0.5 formats as "0.50".
     */
    public static final String DEFAULT_DECIMAL_FORMAT = "#0.00";

    public static final String NONE_PAYMENT_METHOD = "none";

    public static final String EMAIL_PERSONAL = "Paynest";

    public static final String STAFF_TRADER = "Paynest-trader";

    public static final class MyBatis{
        public static final String TABLE_NAME = "ENTITY";
        public static final String ROW_BOUNDS = "RB";
        public static final String WHERE_CLAUSE = "WHERE";
        public static final String WHERE_IN_CLAUSE = "WHERE_IN";
        public static final String BINARY_BOOLEAN_EXPRESSION = "BINARY_BOOLEAN_EXPRESSION";
        public static final String SELECT_COLUMNS = "SELECT_COLUMNS";
        public static final String PARTIAL_UPDATES = "PARTIAL_UPDATES";

        public static final String TABLE_TYPE = "TABLE_TYPE";
        /**
         * One-letter values kept beside the TABLE_TYPE key they go with.
         */
        public static final String DYNAMIC_TABLE_PREFIX = "d";
        public static final String STATIC_TABLE_PREFIX = "s";

    }

    public static final class Assessment{
        public static final String RISK = "RISK";
    }

    public static final class JsonFilter {
        public static final String EXCLUDE_ITEMS = "excludeItemsFilter";
    }

    public static final class OrganisationPartialUpdate{
        public static final String ENABLED = "enabled";
        public static final String VERIFICATION_STATUS = "verificationStatus";
    }

    public static final class SystemBank{
        /**
         * The flags 1 and 0 as boxed Integers.
         */
        public static final Integer PRIMARY_SYSTEM_BANK = 1;
        public static final Integer NON_PRIMARY_SYSTEM_BANK = 0;
    }

    public static final class CurrencySymbol{
        public static final String CNY = "¥";
        public static final String DEFAULT = "$";
        public static final String EUR = "€";
        public static final String GBP = "£";
        public static final String BTC = "₿";
        public static final String LTC = "Ł";
        public static final String USDT = "₮";
        /**
         * LTCT uses the same symbol as LTC, so a symbol alone cannot tell the two currencies
         * apart.
         */
        public static final String LTCT = "Ł";
    }

    public static final class ExternalBankFile{
        public static final String COLLINSON = "collinson.xls";
        public static final String WESTPAC = "westpac.csv";
        public static final String BNZ = "bnz.txt";
    }

    public static final class Configuration{
        public static final String KEY_COLLINSON_EMAIL = "collinson.email";
        public static final String KEY_WESTPAC_EMAIL = "westpac.email";
        public static final String KEY_FINANCE_EMAIL = "finance.email";
        /**
         * The value ends in "_for_", so a suffix is appended directly to form the full key.
         */
        public static final String PREFIX_AUTOWITHDRAW_REPORT_EMAIL = "autowithdraw_report_email_for_";
        public static final String KEY_COMBINE_AUTOWITHDRAW_ID = "combine_autowithdraw_id";
        public static final String RISK_CONTROL_EMAIL = "risk.control.email";
        public static final String RISK_CONTROL_TIME = "risk.control.time";
        public static final String WITHDRAW_WHITE_USER = "withdraw_white_user";
    }

    public static final class Url{
        /**
         * The value ends with "taskId=", so the task id is appended directly as the query value.
         */
        public static final String FILE_DOWNLOAD = "/trader/records/download?taskId=";
    }

    public static final class Subject{
        public static final String WITHDRAW_APPROVAL = "Withdraw Approval";
        public static final String WITHDRAW_REJECT = "Withdraw Reject";
        public static final String COLLINSON_WITHDRAW_REPORT = "Collinson Withdraw Report";
        public static final String MERCHANT_DAILY_REPORT = "Merchant Daily Report";
        public static final String MERCHANT_MONTHLY_REPORT = "Merchant Monthly Report";
        public static final String SENDING_INVOICE = "Here's your invoice";
        public static final String RISK_CONTROL = "Risk Control Report";
    }

    public static final class WalletConfig{
        /**
         * A boxed Integer, compared with equals like the other Integer constants.
         */
        public static final Integer WALLET_TRANSACTION_ACTIVE = 1;
    }
}
