-- Seed rows that start-up and the reference lists read. Every row has a fixed primary key, so INSERT IGNORE keeps a second run a no-op;
-- the pay companies' attributes are rewritten at each start.

INSERT IGNORE INTO `s_currency` (`id`, `currency`, `add_date`, `enabled`) VALUES
  (1, 'NZD', '2020-01-01 00:00:00', 1),
  (2, 'AUD', '2020-01-01 00:00:00', 1),
  (3, 'USD', '2020-01-01 00:00:00', 1),
  (4, 'SGD', '2020-01-01 00:00:00', 1),
  (5, 'CNY', '2020-01-01 00:00:00', 1),
  (6, 'GBP', '2020-01-01 00:00:00', 1),
  (7, 'EUR', '2020-01-01 00:00:00', 1),
  (8, 'AED', '2020-01-01 00:00:00', 1),
  (9, 'BTC', '2020-01-01 00:00:00', 1),
  (10, 'LTC', '2020-01-01 00:00:00', 1),
  (11, 'USDT', '2020-01-01 00:00:00', 1),
  (12, 'LTCT', '2020-01-01 00:00:00', 1);

INSERT IGNORE INTO `s_payment_gateway` (`id`, `gateway`, `enabled`) VALUES
  (0, 'payease', 1),
  (1, 'alipay', 1),
  (2, 'wechat', 1),
  (3, 'jdpay', 1),
  (4, 'baidupay', 0),
  (5, 'flo2cash', 1),
  (6, 'unionpay', 1),
  (7, 'misara', 1),
  (8, 'bambora', 0),
  (9, 'dd', 1),
  (10, 'polipay', 1),
  (11, 'nzbank', 1),
  (12, 'polipay_app', 0),
  (13, 'upi_qr_code', 0),
  (14, 'azupay', 0),
  (15, 'upi_upop', 0),
  (16, 'coin_payments', 0),
  (99, 'all', 1);

INSERT INTO `s_paycompany_info` (`id`, `name`, `code`, `sub_type`, `account_no`, `account_name`, `account_password`, `basic_rate`, `pay_rate`, `fixed_fee`, `max_fee`, `attribute`, `currency`, `currency_additional`) VALUES
  (1, 'PayEase CNY', 0, 'ONLINE', '10001', 'Local PayEase CNY', '8e81dbc4d26ed3d0', 0, 0, 0, 0, '{"appid":"local-app-01","mch_id":"LOCAL0001","private_key":"8e81dbc4d26ed3d08775b93baedb7769","secret_key":"9677bdeab39b57780d3de62d4cbd18e8","gatewayurl":"http://127.0.0.1:18090/payease/pay","notify_url":"http://127.0.0.1:8080/notify/payease","backurl":"http://127.0.0.1:8080/notify/payease","v_mid":"10001","v_rcvtel":"6400000000","v_orderstatus":"1","v_moneytype":"0","easyPayFront":"http://127.0.0.1:8080/notify/sync/payease","v_idtype":"01","v_idnumber":"000000000000000000","v_idname":"Local Payer","v_idcountry":"156","v_idaddress":"Local Street 1"}', '5', '0'),
  (2, 'Alipay NZD online', 1, 'ONLINE', '2088000002', 'Local Alipay NZD online', 'a1a8046989bd2bf1', 0, 0, 0, 0, '{"appid":"local-app-02","mch_id":"LOCAL0002","private_key":"a1a8046989bd2bf192db6600a51fae3f","secret_key":"f3eaf15a0066bd291fb2db9896408a1a","gatewayurl":"http://127.0.0.1:18090/alipay/gateway","notify_url":"http://127.0.0.1:8080/notify/alipay","backurl":"http://127.0.0.1:8080/notify/alipay","notifyurl":"http://127.0.0.1:8080/notify/alipay","aliPayFront":"http://127.0.0.1:8080/notify/sync/alipay"}', '1', '0'),
  (3, 'Alipay NZD offline', 1, 'OFFLINE', '2088000003', 'Local Alipay NZD offline', '1c2228afaf42c4ac', 0, 0, 0, 0, '{"appid":"local-app-03","mch_id":"LOCAL0003","private_key":"1c2228afaf42c4ac1d7b2fb31a7b4091","secret_key":"1904b7a13bf2b7d1ca4c24fafa8222c1","gatewayurl":"http://127.0.0.1:18090/alipay/gateway","notify_url":"http://127.0.0.1:8080/notify/alipay","backurl":"http://127.0.0.1:8080/notify/alipay","notifyurl":"http://127.0.0.1:8080/notify/alipay","aliPayFront":"http://127.0.0.1:8080/notify/sync/alipay"}', '1', '0'),
  (4, 'Alipay AUD online', 1, 'ONLINE', '2088000004', 'Local Alipay AUD online', '2e21032169fe5f0a', 0, 0, 0, 0, '{"appid":"local-app-04","mch_id":"LOCAL0004","private_key":"2e21032169fe5f0a7a4a18afb3debb92","secret_key":"29bbed3bfa81a4a7a0f5ef96123012e2","gatewayurl":"http://127.0.0.1:18090/alipay/gateway","notify_url":"http://127.0.0.1:8080/notify/alipay","backurl":"http://127.0.0.1:8080/notify/alipay","notifyurl":"http://127.0.0.1:8080/notify/alipay","aliPayFront":"http://127.0.0.1:8080/notify/sync/alipay"}', '2', '0'),
  (5, 'Alipay AUD offline', 1, 'OFFLINE', '2088000005', 'Local Alipay AUD offline', 'fc2e57157dd5fac6', 0, 0, 0, 0, '{"appid":"local-app-05","mch_id":"LOCAL0005","private_key":"fc2e57157dd5fac6f8f6a18e5428b811","secret_key":"118b8245e81a6f8f6caf5dd75175e2cf","gatewayurl":"http://127.0.0.1:18090/alipay/gateway","notify_url":"http://127.0.0.1:8080/notify/alipay","backurl":"http://127.0.0.1:8080/notify/alipay","notifyurl":"http://127.0.0.1:8080/notify/alipay","aliPayFront":"http://127.0.0.1:8080/notify/sync/alipay"}', '2', '0'),
  (6, 'WeChat Pay NZD online', 2, 'ONLINE', 'wx-local-06', 'Local WeChat Pay NZD online', 'b7a1ef609f993108', 0, 0, 0, 0, '{"appid":"wx-local-06","mch_id":"LOCAL0006","private_key":"b7a1ef609f99310875a7ea7fbe5fff64","secret_key":"46fff5ebf7ae7a57801399f906fe1a7b","gatewayurl":"http://127.0.0.1:18090/wechat/pay/unifiedorder","notify_url":"http://127.0.0.1:8080/notify/wechat","backurl":"http://127.0.0.1:8080/notify/wechat"}', '1', '0'),
  (7, 'WeChat Pay NZD offline', 2, 'OFFLINE', 'wx-local-07', 'Local WeChat Pay NZD offline', '6184e72fe7637725', 0, 0, 0, 0, '{"appid":"wx-local-07","mch_id":"LOCAL0007","private_key":"6184e72fe7637725497b24ee8ff016ad","secret_key":"da610ff8ee42b7945277367ef27e4816","gatewayurl":"http://127.0.0.1:18090/wechat/pay/unifiedorder","notify_url":"http://127.0.0.1:8080/notify/wechat","backurl":"http://127.0.0.1:8080/notify/wechat"}', '1', '0'),
  (8, 'WeChat Pay AUD online', 2, 'ONLINE', 'wx-local-08', 'Local WeChat Pay AUD online', '2d956fb50f1af447', 0, 0, 0, 0, '{"appid":"wx-local-08","mch_id":"LOCAL0008","private_key":"2d956fb50f1af447a68785032cad7d18","secret_key":"81d7dac23058786a744fa1f05bf659d2","gatewayurl":"http://127.0.0.1:18090/wechat/pay/unifiedorder","notify_url":"http://127.0.0.1:8080/notify/wechat","backurl":"http://127.0.0.1:8080/notify/wechat"}', '2', '0'),
  (9, 'WeChat Pay AUD offline', 2, 'OFFLINE', 'wx-local-09', 'Local WeChat Pay AUD offline', 'cfe174fd6424e567', 0, 0, 0, 0, '{"appid":"wx-local-09","mch_id":"LOCAL0009","private_key":"cfe174fd6424e5672451453c3988e63e","secret_key":"e36e8893c3541542765e4246df471efc","gatewayurl":"http://127.0.0.1:18090/wechat/pay/unifiedorder","notify_url":"http://127.0.0.1:8080/notify/wechat","backurl":"http://127.0.0.1:8080/notify/wechat"}', '2', '0'),
  (10, 'Flo2Cash NZD', 5, 'ONLINE', 'F2C0001', 'Local Flo2Cash NZD', '5d28ab351c2b0c0e', 0, 0, 0, 0, '{"appid":"local-app-10","mch_id":"LOCAL0010","private_key":"5d28ab351c2b0c0ea068e7ea56f35b71","secret_key":"17b53f65ae7e860ae0c0b2c153ba82d5","gatewayurl":"http://127.0.0.1:18090/flo2cash/pay","notify_url":"http://127.0.0.1:8080/notify/flo2cash","backurl":"http://127.0.0.1:8080/notify/flo2cash"}', '1', '0'),
  (11, 'UnionPay NZD', 6, 'ONLINE', 'UP0011', 'Local UnionPay NZD', 'ea552fc175e3f7ed', 0, 0, 0, 0, '{"appid":"local-app-11","mch_id":"LOCAL0011","private_key":"ea552fc175e3f7ed2f31e502f56a7a1d","secret_key":"d1a7a65f205e13f2de7f3e571cf255ae","gatewayurl":"http://127.0.0.1:18090/unionpay/pay","notify_url":"http://127.0.0.1:8080/notify/unionpay","backurl":"http://127.0.0.1:8080/notify/unionpay","pageUrl":"http://127.0.0.1:8080/notify/sync/unionpay","bgUrl":"http://127.0.0.1:8080/notify/unionpay"}', '1', '0'),
  (12, 'UnionPay AUD', 6, 'ONLINE', 'UP0012', 'Local UnionPay AUD', 'bbc9b4aa4a4aa9ae', 0, 0, 0, 0, '{"appid":"local-app-12","mch_id":"LOCAL0012","private_key":"bbc9b4aa4a4aa9aeda61d608bb951c6a","secret_key":"a6c159bb806d16adea9aa4a4aa4b9cbb","gatewayurl":"http://127.0.0.1:18090/unionpay/pay","notify_url":"http://127.0.0.1:8080/notify/unionpay","backurl":"http://127.0.0.1:8080/notify/unionpay","pageUrl":"http://127.0.0.1:8080/notify/sync/unionpay","bgUrl":"http://127.0.0.1:8080/notify/unionpay"}', '2', '0'),
  (13, 'Direct debit NZD', 9, 'ONLINE', 'DD0001', 'Local Direct debit NZD', '9246d3362ff8dc84', 0, 0, 0, 0, '{"appid":"local-app-13","mch_id":"LOCAL0013","private_key":"9246d3362ff8dc843749eacd0978d86e","secret_key":"e68d8790dcae947348cd8ff2633d6429","gatewayurl":"http://127.0.0.1:18090/dd/pay","notify_url":"http://127.0.0.1:8080/notify/bnz","backurl":"http://127.0.0.1:8080/notify/bnz"}', '1', '0'),
  (14, 'POLi NZD', 10, 'ONLINE', 'POLI0001', 'Local POLi NZD', 'a6babf6b1f2156d0', 0, 0, 0, 0, '{"appid":"local-app-14","mch_id":"LOCAL0014","private_key":"a6babf6b1f2156d00c60b92073b4ed35","secret_key":"53de4b37029b06c00d6512f1b6fbab6a","gatewayurl":"http://127.0.0.1:18090/poli/initiate","notify_url":"http://127.0.0.1:8080/notify/poli","backurl":"http://127.0.0.1:8080/notify/poli"}', '1', '0')
  ON DUPLICATE KEY UPDATE `attribute` = VALUES(`attribute`);

-- Currency-to-CNY rates per gateway (source_type) and channel (sub_type)
INSERT IGNORE INTO `d_fx_rate` (`id`, `fx_rate_name`, `source_type`, `sub_type`, `create_date`, `rate`) VALUES
  (1, 'NZDCNY', 'ALIPAY', 'online', '2020-01-01 00:00:00', 4.650000),
  (2, 'NZDCNY', 'ALIPAY', 'offline', '2020-01-01 00:00:00', 4.650000),
  (3, 'AUDCNY', 'ALIPAY', 'online', '2020-01-01 00:00:00', 4.900000),
  (4, 'AUDCNY', 'ALIPAY', 'offline', '2020-01-01 00:00:00', 4.900000),
  (5, 'USDCNY', 'ALIPAY', 'online', '2020-01-01 00:00:00', 7.100000),
  (6, 'USDCNY', 'ALIPAY', 'offline', '2020-01-01 00:00:00', 7.100000),
  (7, 'GBPCNY', 'ALIPAY', 'online', '2020-01-01 00:00:00', 9.000000),
  (8, 'GBPCNY', 'ALIPAY', 'offline', '2020-01-01 00:00:00', 9.000000),
  (9, 'SGDCNY', 'ALIPAY', 'online', '2020-01-01 00:00:00', 5.300000),
  (10, 'SGDCNY', 'ALIPAY', 'offline', '2020-01-01 00:00:00', 5.300000),
  (11, 'NZDCNY', 'WECHAT', 'online', '2020-01-01 00:00:00', 4.650000),
  (12, 'NZDCNY', 'WECHAT', 'offline', '2020-01-01 00:00:00', 4.650000),
  (13, 'AUDCNY', 'WECHAT', 'online', '2020-01-01 00:00:00', 4.900000),
  (14, 'AUDCNY', 'WECHAT', 'offline', '2020-01-01 00:00:00', 4.900000),
  (15, 'USDCNY', 'WECHAT', 'online', '2020-01-01 00:00:00', 7.100000),
  (16, 'USDCNY', 'WECHAT', 'offline', '2020-01-01 00:00:00', 7.100000),
  (17, 'GBPCNY', 'WECHAT', 'online', '2020-01-01 00:00:00', 9.000000),
  (18, 'GBPCNY', 'WECHAT', 'offline', '2020-01-01 00:00:00', 9.000000),
  (19, 'SGDCNY', 'WECHAT', 'online', '2020-01-01 00:00:00', 5.300000),
  (20, 'SGDCNY', 'WECHAT', 'offline', '2020-01-01 00:00:00', 5.300000),
  (21, 'NZDCNY', 'PAYEASE', 'online', '2020-01-01 00:00:00', 4.650000),
  (22, 'NZDCNY', 'PAYEASE', 'offline', '2020-01-01 00:00:00', 4.650000),
  (23, 'AUDCNY', 'PAYEASE', 'online', '2020-01-01 00:00:00', 4.900000),
  (24, 'AUDCNY', 'PAYEASE', 'offline', '2020-01-01 00:00:00', 4.900000),
  (25, 'NZDCNY', 'JDPAY', 'online', '2020-01-01 00:00:00', 4.650000),
  (26, 'NZDCNY', 'JDPAY', 'offline', '2020-01-01 00:00:00', 4.650000),
  (27, 'AUDCNY', 'JDPAY', 'online', '2020-01-01 00:00:00', 4.900000),
  (28, 'AUDCNY', 'JDPAY', 'offline', '2020-01-01 00:00:00', 4.900000),
  (29, 'NZDCNY', 'FLO2CASH', 'online', '2020-01-01 00:00:00', 4.650000),
  (30, 'NZDCNY', 'FLO2CASH', 'offline', '2020-01-01 00:00:00', 4.650000),
  (31, 'AUDCNY', 'FLO2CASH', 'online', '2020-01-01 00:00:00', 4.900000),
  (32, 'AUDCNY', 'FLO2CASH', 'offline', '2020-01-01 00:00:00', 4.900000),
  (33, 'NZDCNY', 'UNIONPAY', 'online', '2020-01-01 00:00:00', 4.650000),
  (34, 'NZDCNY', 'UNIONPAY', 'offline', '2020-01-01 00:00:00', 4.650000),
  (35, 'AUDCNY', 'UNIONPAY', 'online', '2020-01-01 00:00:00', 4.900000),
  (36, 'AUDCNY', 'UNIONPAY', 'offline', '2020-01-01 00:00:00', 4.900000),
  (37, 'NZDCNY', 'DD', 'online', '2020-01-01 00:00:00', 4.650000),
  (38, 'NZDCNY', 'DD', 'offline', '2020-01-01 00:00:00', 4.650000),
  (39, 'AUDCNY', 'DD', 'online', '2020-01-01 00:00:00', 4.900000),
  (40, 'AUDCNY', 'DD', 'offline', '2020-01-01 00:00:00', 4.900000),
  (41, 'NZDCNY', 'POLIPAY', 'online', '2020-01-01 00:00:00', 4.650000),
  (42, 'NZDCNY', 'POLIPAY', 'offline', '2020-01-01 00:00:00', 4.650000),
  (43, 'AUDCNY', 'POLIPAY', 'online', '2020-01-01 00:00:00', 4.900000),
  (44, 'AUDCNY', 'POLIPAY', 'offline', '2020-01-01 00:00:00', 4.900000),
  (45, 'NZDCNY', 'NZBANK', 'online', '2020-01-01 00:00:00', 4.650000),
  (46, 'NZDCNY', 'NZBANK', 'offline', '2020-01-01 00:00:00', 4.650000),
  (47, 'AUDCNY', 'NZBANK', 'online', '2020-01-01 00:00:00', 4.900000),
  (48, 'AUDCNY', 'NZBANK', 'offline', '2020-01-01 00:00:00', 4.900000);

INSERT IGNORE INTO `s_permission` (`id`, `data`) VALUES
  (1, '[{"permission":"CreateInvoice","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"StaticQRCODE","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Transfer","enable":false,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"WithDraw","enable":false,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"ScanPay","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"TopUp","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Online","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Event1","enable":false,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0}]'),
  (2, '[{"permission":"CreateInvoice","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"StaticQRCODE","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Transfer","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"WithDraw","enable":false,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"ScanPay","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"TopUp","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Online","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Event1","enable":false,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0}]'),
  (3, '[{"permission":"CreateInvoice","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"StaticQRCODE","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Transfer","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"WithDraw","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"ScanPay","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"TopUp","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Online","enable":true,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0},{"permission":"Event1","enable":false,"limitDailyMoney":0,"limitTotalMoney":0,"awardMoney":0}]');

INSERT IGNORE INTO `s_payease_banks` (`id`, `bank_id`, `bank_name`) VALUES
  (1, 101, 'Local Online Bank A'),
  (2, 102, 'Local Online Bank B'),
  (3, 103, 'Local Online Bank C');

INSERT IGNORE INTO `s_version` (`id`, `version`, `version_desc`, `address`, `ios_version`, `ios_version_desc`, `ios_address`, `google_version`, `google_version_desc`, `google_address`, `n_version`, `n_version_desc`, `n_address`, `n_ios_version`, `n_ios_version_desc`, `n_ios_address`, `n_google_version`, `n_google_version_desc`, `n_google_address`) VALUES
  (1, '1.0.0', 'Local build', 'http://127.0.0.1:8080/app/download', '1.0.0', 'Local build', 'http://127.0.0.1:8080/app/download/ios', '1.0.0', 'Local build', 'http://127.0.0.1:8080/app/download/google', '1.0.0', 'Local build', 'http://127.0.0.1:8080/app/download/n', '1.0.0', 'Local build', 'http://127.0.0.1:8080/app/download/n-ios', '1.0.0', 'Local build', 'http://127.0.0.1:8080/app/download/n-google');

INSERT IGNORE INTO `s_keypair` (`id`, `enkey`) VALUES
  (1, 'QICdPGGrnIcaLJLqvx6VkPSU');

INSERT IGNORE INTO `s_task_type` (`id`, `task_code`, `created`) VALUES
  (1, 'ACTIVATE_MERCHANT', '2020-01-01 00:00:00'),
  (2, 'GATEWAY_ENABLE', '2020-01-01 00:00:00'),
  (3, 'NEW_BANK_ACCOUNT', '2020-01-01 00:00:00'),
  (4, 'DOC_EXPIRED', '2020-01-01 00:00:00'),
  (5, 'VERIFY_INVOICE', '2020-01-01 00:00:00'),
  (6, 'VERIFY_WITHDRAW', '2020-01-01 00:00:00'),
  (7, 'TRANSACTION_AMOUNT_LIMIT', '2020-01-01 00:00:00'),
  (8, 'PER_DAY_AMOUNT_LIMIT', '2020-01-01 00:00:00'),
  (9, 'TRANSACTION_AMOUNT_CURRENCY_LIMIT', '2020-01-01 00:00:00'),
  (10, 'GENERIC', '2020-01-01 00:00:00');

INSERT IGNORE INTO `d_task_type` (`id`, `task_code`, `created`) VALUES
  (1, 'ACTIVATE_MERCHANT', '2020-01-01 00:00:00'),
  (2, 'GATEWAY_ENABLE', '2020-01-01 00:00:00'),
  (3, 'NEW_BANK_ACCOUNT', '2020-01-01 00:00:00'),
  (4, 'DOC_EXPIRED', '2020-01-01 00:00:00'),
  (5, 'VERIFY_INVOICE', '2020-01-01 00:00:00'),
  (6, 'VERIFY_WITHDRAW', '2020-01-01 00:00:00'),
  (7, 'TRANSACTION_AMOUNT_LIMIT', '2020-01-01 00:00:00'),
  (8, 'PER_DAY_AMOUNT_LIMIT', '2020-01-01 00:00:00'),
  (9, 'TRANSACTION_AMOUNT_CURRENCY_LIMIT', '2020-01-01 00:00:00'),
  (10, 'GENERIC', '2020-01-01 00:00:00');

-- Operator organisations that no endpoint creates. Their keys are outside what the service hands out:
-- organisation, user and pricing plan ids are negative (AUTO_INCREMENT gives 1 and up, and a negative
-- id leaves the next id as it is), user and wallet codes come from counters that start at 1 as U%09d
-- and W%09d. d_wallet and d_useraccount have no key, so their rows are inserted only where missing.
-- -1: the remittance house (remittance.receiver.wallet / remittance.receiver.id): remittances are paid
-- into its NZD wallet by wallet transfer (gateway 7) or POLi (10), to its admin user, with no margin.
-- -2: the Epay wallet that /v2/rateinfo/epay prices (fixed code W00000001, epay.wallet_id).
INSERT IGNORE INTO `d_organisation` (`id`, `merchant_type`, `registered_company_name`, `trade_name`, `contact_name`, `primary_currency_id`, `enabled`, `verification_status`, `verification_date`, `created`) VALUES
  (-1, 'COMPANY', 'Remittance house', 'Remittance house', 'Remittance house', 1, 1, 'VERIFIED', '2020-01-01 00:00:00', '2020-01-01 00:00:00'),
  (-2, 'COMPANY', 'Epay', 'Epay', 'Epay', 1, 1, 'VERIFIED', '2020-01-01 00:00:00', '2020-01-01 00:00:00');

INSERT IGNORE INTO `d_users` (`id`, `code`, `organisation_id`, `secret_key`, `salt`, `email`, `password`, `name`, `locked`, `roles_id`, `activate`, `disabled`, `login_count`) VALUES
  (-1, 'U000000000', -1, '4/06NtV+6UXh1XtgFLKm7w==', 'Rm7Hx2Qa', NULL, '', 'Remittance house', 0, 0, 1, 0, 0);

INSERT INTO `d_wallet` (`code`, `organisation_id`, `currency`, `amount`, `active`, `channel_type`, `account_name`, `payment_method`, `create_date`, `modify_date`, `disabled`)
  SELECT 'W000000000', -1, 1, 0, 1, 'online', 'Remittance house', '7,10', '2020-01-01 00:00:00', '2020-01-01 00:00:00', 0 FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM `d_wallet` WHERE `code` = 'W000000000');

INSERT INTO `d_wallet` (`code`, `organisation_id`, `currency`, `amount`, `active`, `channel_type`, `account_name`, `payment_method`, `create_date`, `modify_date`, `disabled`)
  SELECT 'W00000001', -2, 1, 0, 1, 'online', 'Epay', '1,2', '2020-01-01 00:00:00', '2020-01-01 00:00:00', 0 FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM `d_wallet` WHERE `code` = 'W00000001');

INSERT INTO `d_useraccount` (`user_code`, `account_code`, `disabled`)
  SELECT 'U000000000', 'W000000000', 0 FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM `d_useraccount` WHERE `user_code` = 'U000000000' AND `account_code` = 'W000000000');

INSERT IGNORE INTO `d_pricing_plan` (`id`, `merchant_id`, `payment_method`, `in_app`, `merchant_ccy`, `customer_ccy`, `margin`, `profit_sharing`, `is_merchant_pays_margin`, `is_active`, `pay_type`, `account_code`) VALUES
  (-1, -1, 'MISARA', 1, 'NZD', 'NZD', 0, 0, 0, 1, 'online', 'W000000000'),
  (-2, -1, 'POLIPAY', 1, 'NZD', 'NZD', 0, 0, 0, 1, 'online', 'W000000000'),
  (-3, -2, 'ALIPAY', 0, 'NZD', 'NZD', 0.015, 0, 0, 1, 'online', 'W00000001'),
  (-4, -2, 'WECHAT', 0, 'NZD', 'NZD', 0.02, 0, 0, 1, 'online', 'W00000001');
