/*
 * Defines each kind of transaction with a display label, a default online or offline value and a
 * payment flag, and lets each kind choose which field of a TransactionOrder is its reference.
 * Lookup by label goes through a map rebuilt on each call. The download helpers test the constant
 * name instead, so "InStore" and "In-store" are not interchangeable. The caller's in-app flag can
 * switch the online/offline answer to online.
 */
package net.misara.common.domain;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.misara.common.model.TransactionOrder;

public enum TransactionTypeEnum {
    /**
     * Reverse, TransactionFee, Rebate, Commission, RedPack, DDVerify and Adjust take the order's
     * nonce. Withdrawals, Refunds and the pay, transfer and top-up kinds take its customer order
     * ID. Invoice, Online and InStore give an empty string, and Allowance gives null.
     */
    Reverse("Reverse", "offline", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getNonce();
        }
    },
    Invoice("Invoice", "offline", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return "";
        }
    },
    Online("Online", "online", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return "";
        }
    },
    InStore("In-store", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return "";
        }
    },
    Withdrawals("Withdrawals", "offline", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    Refunds("Refunds", "offline", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    TransactionFee("TransactionFee", "offline", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getNonce();
        }
    },
    SpotPay("SpotPay", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    StaticPay("StaticPay", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    Rebate("Rebate", "offline", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getNonce();
        }
    },
    BarcodePay("BarcodePay", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    MiniAppPay("MiniAppPay", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    Transfer("Transfer", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    TopUp("TopUp", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getCustomerOrderId();
        }
    },
    Commission("Commission", "online", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getNonce();
        }
    },
    Allowance("Allowance", "online", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return null;
        }
    },
    RedPack("RedPack", "online", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getNonce();
        }
    },
    DDVerify("DDVerify", "online", false) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getNonce();
        }
    },
    Adjust("Adjust", "offline", true) {
        @Override
        public String getReferenceFromTC(TransactionOrder order) {
            return order.getNonce();
        }
    },;

    /**
     * The key used by getAllTypesInMap and fromDesc. Each label here is distinct, which toMap
     * needs to avoid an IllegalStateException on a duplicate key.
     */
    private String desc;
    /**
     * Holds "online" or "offline" and is read through getOnlineOffline, which may override it.
     */
    private String onlineOffline;
    private boolean isPayment;

    TransactionTypeEnum(String desc, String onOffline, boolean isPayment) {
        this.desc = desc;
        this.onlineOffline = onOffline;
        this.isPayment = isPayment;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * StaticPay and Invoice are built as offline but report "online" when inApp is InApp.YES.
     * Every other case, including a null inApp, returns the built-in value, so Commission stays
     * online and SpotPay stays offline.
     */
    public String getOnlineOffline(InApp inApp) {
        String result = onlineOffline;

        if (inApp == InApp.YES && (StaticPay == this || Invoice == this)) {
            result = "online";
        }

        return result;
    }

    public abstract String getReferenceFromTC(TransactionOrder order);

    /**
     * Matches on the label, not the name: "In-store" gives InStore, while "InStore" or an unknown
     * label gives null.
     */
    public static TransactionTypeEnum fromDesc(String desc) {
        return getAllTypesInMap().get(desc);
    }

    /**
     * Rebuilds the label map from values() on every call.
     */
    public static Map<String, TransactionTypeEnum> getAllTypesInMap() {
        return Arrays.stream(TransactionTypeEnum.values()).collect(Collectors
                .toMap(TransactionTypeEnum::getDesc, x -> x));
    }

    /**
     * Compares against the constant name without regard to case, so "online" and "ONLINE" return
     * true and null returns false.
     */
    public static boolean isDownloadShowCustomerOrderId(String type) {
        return Online.name().equalsIgnoreCase(type);
    }

    /**
     * valueOf needs the exact constant name, so "online", "In-store" or null throws an exception
     * instead of returning false. Only Online, StaticPay and SpotPay return true.
     */
    public static boolean isDownloadShowAmountCny(String type) {
        TransactionTypeEnum typeEnum = TransactionTypeEnum.valueOf(type);
        switch (typeEnum) {
            case Online:
            case StaticPay:
            case SpotPay:
                return true;
            default:
                return false;
        }
    }

}
