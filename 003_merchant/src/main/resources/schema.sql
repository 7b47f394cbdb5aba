-- Schema of the merchant service (MariaDB 10.11 / MySQL, database misara20).
-- Spring Boot runs this file at every start (spring.datasource.initialize=true), so every
-- statement is idempotent: CREATE TABLE IF NOT EXISTS, and CREATE OR REPLACE VIEW last.
-- Tables and columns are those that the MyBatis mapper SQL, the generic CRUD provider and the
-- JPA entities use. Statements are split on semicolons, so none appears inside a literal or a comment.

CREATE TABLE IF NOT EXISTS `d_activities` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `activity_id` INT NULL,
    `sub_id` INT NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `enabled` INT NULL,
    `start_date` DATETIME NULL,
    `end_date` DATETIME NULL,
    `sub_name` VARCHAR(255) NULL,
    `result_type` INT NULL,
    `settled` INT NULL,
    `settle_time` VARCHAR(255) NULL,
    `comments` TEXT NULL,
    `host_name` VARCHAR(255) NULL,
    `visitor_name` VARCHAR(255) NULL,
    `host_score` INT NULL,
    `visitor_score` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_admin` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `email` VARCHAR(255) NULL,
    `version` INT NULL DEFAULT 0,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_api_log` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `type` VARCHAR(64) NULL,
    `status` VARCHAR(64) NULL,
    `order_id` VARCHAR(255) NULL,
    `user_id` VARCHAR(255) NULL,
    `wallet_id` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_activities` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `valid_to` DATETIME NULL,
    `sticky` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_activity_prize` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `number` INT NULL,
    `item_type` INT NULL,
    `item_id` INT NULL,
    `activity_id` INT NULL,
    `image_url` TEXT NULL,
    `valid_from` DATETIME NULL,
    `valid_to` DATETIME NULL,
    `prompt_title` VARCHAR(255) NULL,
    `prompt_content` VARCHAR(255) NULL,
    `prompt_action_text` VARCHAR(255) NULL,
    `prompt_action` VARCHAR(255) NULL,
    `created_on` DATETIME NULL,
    `modified_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_activity_prize_conditions` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `wallet_id` VARCHAR(255) NULL,
    `activity_id` INT NULL,
    `min_amount` DECIMAL(20,6) NULL,
    `max_amount` DECIMAL(20,6) NULL,
    `prize_id` INT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `created_on` DATETIME NULL,
    `weight` INT NULL,
    `valid_to` DATETIME NULL,
    `valid_from` DATETIME NULL,
    `modified_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_activity_prize_logs` (
    `prize_id` INT NULL,
    `activity_id` INT NULL,
    `user_id` VARCHAR(255) NULL,
    `created_on` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_business_category` (
    `business_id` INT NULL,
    `category_id` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_business_likes` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `business_id` INT NULL,
    `created_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_cart_items` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `cart_id` INT NULL,
    `quantity` INT NULL,
    `ticket_id` VARCHAR(255) NULL,
    `remarks` TEXT NULL,
    `created_on` DATETIME NULL,
    `updated_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_carts` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `business_id` INT NULL,
    `created_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_categories` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `parent_id` INT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `level` INT NULL,
    `queue` INT NULL,
    `code` VARCHAR(255) NULL,
    `name` VARCHAR(255) NULL,
    `image_selected` VARCHAR(255) NULL,
    `image_unselected` VARCHAR(255) NULL,
    `image_no_promo_selected` VARCHAR(255) NULL,
    `image_no_promo_unselected` VARCHAR(255) NULL,
    `tags` VARCHAR(255) NULL,
    `background_image` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_claw_cranes` (
    `code` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_coupon_applicable_wallets` (
    `coupon_id` INT NULL,
    `wallet_id` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_coupon_takes` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `coupon_id` INT NULL,
    `status` INT NULL,
    `deleted` TINYINT(1) NULL DEFAULT 0,
    `taken_on` DATETIME NULL,
    `valid_from` DATETIME NULL,
    `valid_to` DATETIME NULL,
    `transaction_id` VARCHAR(255) NULL,
    `activated_on` DATETIME NULL,
    `used_on` DATETIME NULL,
    `price` DECIMAL(20,6) NULL,
    `discount` DECIMAL(20,6) NULL,
    `fee` DECIMAL(20,6) NULL,
    `snapshot` TEXT NULL,
    `created_on` DATETIME NULL,
    `virtual_good_order_id` VARCHAR(255) NULL,
    `prepaid_wallet_code` VARCHAR(255) NULL,
    `modified_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_coupons` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `show_front` TINYINT(1) NOT NULL DEFAULT 0,
    `takable` TINYINT(1) NOT NULL DEFAULT 0,
    `status` INT NULL,
    `type` INT NULL,
    `valid_to` DATETIME NULL,
    `valid_days` INT NULL,
    `valid_from` DATETIME NULL,
    `issuer` INT NULL,
    `number` INT NULL,
    `min_original_amount` DECIMAL(20,6) NULL,
    `max_original_amount` DECIMAL(20,6) NULL,
    `discount_amount` DECIMAL(20,6) NULL,
    `discount_rate` DECIMAL(20,6) NULL,
    `discount_max_amount` DECIMAL(20,6) NULL,
    `prepaid_wallet_code` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_customer_services` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL,
    `name` VARCHAR(255) NULL,
    `icon_url` TEXT NULL,
    `contact_text` VARCHAR(255) NULL,
    `contact_image_url` TEXT NULL,
    `type` VARCHAR(255) NULL,
    `created_on` DATETIME NULL,
    `updated_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_delivery_areas` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(255) NULL,
    `name_cn` VARCHAR(255) NULL,
    `parent_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_delivery_distance_options` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `delivery_option_id` INT NULL,
    `distance_from` DECIMAL(20,6) NULL,
    `distance_to` DECIMAL(20,6) NULL,
    `shipping_fee` DECIMAL(20,6) NULL,
    `created_on` DATETIME NULL,
    `updated_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_delivery_options` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `delivery_area_id` INT NULL,
    `shipping_fee_group_id` INT NULL,
    `name` VARCHAR(255) NULL,
    `shipping_fee` DECIMAL(20,6) NULL,
    `shipping_fee_threshold` DECIMAL(20,6) NULL,
    `type` INT NULL,
    `created_on` DATETIME NULL,
    `updated_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_delivery_weight_options` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `delivery_option_id` INT NULL,
    `weight_from` DECIMAL(20,6) NULL,
    `weight_to` DECIMAL(20,6) NULL,
    `shipping_fee` DECIMAL(20,6) NULL,
    `created_on` DATETIME NULL,
    `updated_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_feedback` (
    `category_id` INT NULL,
    `user_id` VARCHAR(255) NULL,
    `app_version` VARCHAR(255) NULL,
    `platform` VARCHAR(255) NULL,
    `device_brand` VARCHAR(255) NULL,
    `device_model` VARCHAR(255) NULL,
    `os_version` VARCHAR(255) NULL,
    `content` TEXT NULL,
    `images` TEXT NULL,
    `created` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_good_applicable_users` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `good_id` INT NULL,
    `good_type` INT NULL,
    `status` INT NULL,
    `valid_to` DATETIME NULL,
    `valid_from` DATETIME NULL,
    `created_on` DATETIME NULL,
    `virtual_good_order_id` VARCHAR(255) NULL,
    `modified_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_good_fees` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `good_type` INT NULL,
    `good_id` INT NULL,
    `fee_type` INT NULL,
    `fixed_fee` DECIMAL(20,6) NULL,
    `fee_rate` DECIMAL(20,6) NULL,
    `max_fee` DECIMAL(20,6) NULL,
    `created_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_help_categories` (
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_help_items` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `category_id` INT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL,
    `tags` VARCHAR(255) NULL,
    `title_cn` VARCHAR(255) NULL,
    `title_en` VARCHAR(255) NULL,
    `content_cn` TEXT NULL,
    `content_en` TEXT NULL,
    `content_url` TEXT NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_home_entries` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL,
    `title` VARCHAR(255) NULL,
    `icon` TEXT NULL,
    `action` VARCHAR(255) NULL,
    `version_from` VARCHAR(255) NULL,
    `version_to` VARCHAR(255) NULL,
    `level` INT NULL,
    `created_on` DATETIME NULL,
    `modified_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_prize_applicable_wallet_est` (
    `raffle_id` INT NULL,
    `wallet_id` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_prize_applicable_wallets` (
    `raffle_id` INT NULL,
    `wallet_id` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_prize_code` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `redeem_code` VARCHAR(255) NULL,
    `user_id` VARCHAR(255) NULL,
    `redemption_time` DATETIME NULL,
    `prize_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_prize_items` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `deleted` TINYINT(1) NOT NULL DEFAULT 0,
    `issue_date` DATETIME NULL,
    `transaction_id` VARCHAR(255) NULL,
    `prize_id` INT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `activation_date` DATETIME NULL,
    `redeem_date` DATETIME NULL,
    `pin` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_prize_redemption_wallets` (
    `wallet_id` VARCHAR(255) NULL,
    `prize_id` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_prizes` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `type` INT NULL,
    `raffle_id` INT NULL,
    `start_date` DATETIME NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `rate` DECIMAL(20,6) NULL,
    `end_date` DATETIME NULL,
    `display_in_raffle_prizes` INT NULL,
    `queue` INT NULL,
    `title` VARCHAR(255) NULL,
    `image_url` TEXT NULL,
    `value` DECIMAL(20,6) NULL,
    `sponsor` VARCHAR(255) NULL,
    `conditions` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_promo_areas` (
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_promo_categories` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `parent_id` INT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `level` INT NULL,
    `queue` INT NULL,
    `code` VARCHAR(255) NULL,
    `name` VARCHAR(255) NULL,
    `image_selected` VARCHAR(255) NULL,
    `image_unselected` VARCHAR(255) NULL,
    `background_image` TEXT NULL,
    `sub_categories` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_promo_item_category_link` (
    `item_id` INT NULL,
    `category_id` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_promo_item_likes` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `promo_item_id` INT NULL,
    `created` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_promo_items` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `city` VARCHAR(255) NULL,
    `area` VARCHAR(255) NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL,
    `item_id` INT NULL,
    `type` INT NULL,
    `likes` INT NOT NULL DEFAULT 0,
    `code` VARCHAR(255) NULL,
    `images` TEXT NULL,
    `tips` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_raffles` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `min_amount` DECIMAL(20,6) NULL,
    `start_date` DATETIME NULL,
    `end_date` DATETIME NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `title` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_safety_default_questions` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `question` VARCHAR(255) NULL,
    `question_cn` VARCHAR(255) NULL,
    `created` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_safety_options` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `lock_screen` TINYINT(1) NULL DEFAULT 0,
    `lock_screen_face_id` TINYINT(1) NULL DEFAULT 0,
    `lock_screen_touch_id` TINYINT(1) NULL DEFAULT 0,
    `show_lock_screen_gesture_path` TINYINT(1) NULL DEFAULT 0,
    `lock_screen_gesture_path_data` TEXT NULL,
    `safety_face_id` TINYINT(1) NULL DEFAULT 0,
    `safety_touch_id` TINYINT(1) NULL DEFAULT 0,
    `safety_gesture_path_data` TEXT NULL,
    `pay_with_face_id` TINYINT(1) NULL DEFAULT 0,
    `pay_with_touch_id` TINYINT(1) NULL DEFAULT 0,
    `payment_password` VARCHAR(255) NULL,
    `created` DATETIME NULL,
    `modified` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_safety_questions` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `question` VARCHAR(255) NULL,
    `question_cn` VARCHAR(255) NULL,
    `answer` TEXT NULL,
    `created` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_share_data` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `type` VARCHAR(255) NULL,
    `item_id` VARCHAR(255) NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_ticket_entries` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL,
    `title` VARCHAR(255) NULL,
    `subtitle` VARCHAR(255) NULL,
    `tag` VARCHAR(255) NULL,
    `icon` TEXT NULL,
    `color0` VARCHAR(255) NULL,
    `color1` VARCHAR(255) NULL,
    `action` VARCHAR(255) NULL,
    `created` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_topic_groups` (
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_topic_items` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `topic_id` INT NULL,
    `item_type` INT NULL,
    `queue` INT NULL,
    `item_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_topics` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `type` INT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `queue` INT NULL,
    `group_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_app_voucher_wallet_entries` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `action` VARCHAR(255) NULL,
    `group_id` INT NULL,
    `title` VARCHAR(255) NULL,
    `color` VARCHAR(255) NULL,
    `version_from` VARCHAR(255) NULL,
    `version_to` VARCHAR(255) NULL,
    `queue` INT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `created_on` DATETIME NULL,
    `modified_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_async_record` (
    `task_name` VARCHAR(255) NULL,
    `task_result` TEXT NULL,
    `task_status` INT NULL,
    `log_datetime` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_auto_service_config` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `org_id` INT NULL,
    `currency` INT NULL,
    `trigger_time` VARCHAR(255) NULL,
    `trigger_time_zone` VARCHAR(255) NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `enabled` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_bank_account` (
    `bank_account_id` INT NOT NULL AUTO_INCREMENT,
    `account_number` VARCHAR(255) NULL,
    `org_id` INT NULL,
    `is_del` INT NULL,
    `verify_status` INT NULL,
    `currency` INT NULL,
    `register_bank` VARCHAR(255) NULL,
    `linkman_address` VARCHAR(255) NULL,
    `linkman_country` INT NULL,
    `bank_branch` VARCHAR(255) NULL,
    `account_name` VARCHAR(255) NULL,
    `payee` VARCHAR(255) NULL,
    `default_enable` INT NULL,
    `country` INT NULL,
    `swift_code` VARCHAR(255) NULL,
    `branch_bank_address` VARCHAR(255) NULL,
    `intermediary_bank` VARCHAR(255) NULL,
    `email` VARCHAR(255) NULL,
    `tel` VARCHAR(255) NULL,
    `phone` VARCHAR(255) NULL,
    `fax` VARCHAR(255) NULL,
    `reason` TEXT NULL,
    `status` INT NULL,
    `line_number` VARCHAR(255) NULL,
    `more_information` TEXT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `files` TEXT NULL,
    `estimate_verify_time` DATETIME NULL,
    `files_str` TEXT NULL,
    PRIMARY KEY (`bank_account_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_bank_account_types` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `bank` VARCHAR(255) NULL,
    `country` VARCHAR(255) NULL,
    `image_url` TEXT NULL,
    `icon_url` TEXT NULL,
    `pattern_type` VARCHAR(255) NULL,
    `pattern` VARCHAR(255) NULL,
    `alert_text` VARCHAR(255) NULL,
    `validation_text` VARCHAR(255) NULL,
    `support_url` TEXT NULL,
    `enabled` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_blacklist` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_code` VARCHAR(255) NULL,
    `add_date` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_business_images` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `business_id` INT NULL,
    `url` TEXT NULL,
    `title` VARCHAR(255) NULL,
    `description` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_business_opening_hours` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `business_id` INT NULL,
    `day` INT NULL,
    `week` VARCHAR(255) NULL,
    `open_time` VARCHAR(255) NULL,
    `close_time` VARCHAR(255) NULL,
    `status` INT NULL,
    `closed_on_holiday` TINYINT(1) NOT NULL DEFAULT 0,
    `time_zone` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_businesses` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `wallet_id` VARCHAR(255) NULL,
    `city` VARCHAR(255) NULL,
    `area` VARCHAR(255) NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `sort_number` INT NULL,
    `area_id` INT NULL,
    `likes` INT NOT NULL DEFAULT 0,
    `business_name` VARCHAR(255) NULL,
    `feature_image` TEXT NULL,
    `payment_methods` VARCHAR(255) NULL,
    `open_time` VARCHAR(255) NULL,
    `close_time` VARCHAR(255) NULL,
    `type` INT NULL,
    `logo` TEXT NULL,
    `phone` VARCHAR(255) NULL,
    `address` VARCHAR(255) NULL,
    `description` TEXT NULL,
    `points` DOUBLE NULL,
    `tags` VARCHAR(255) NULL,
    `featured` TINYINT(1) NOT NULL DEFAULT 0,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `business_name_cn` VARCHAR(255) NULL,
    `phones` TEXT NULL,
    `emails` TEXT NULL,
    `links` TEXT NULL,
    `coordinates` TEXT NULL,
    `announcement` TEXT NULL,
    `conditions` TEXT NULL,
    `content` TEXT NULL,
    `content_cn` TEXT NULL,
    `payment_info` TEXT NULL,
    `payment_info_cn` TEXT NULL,
    `promos` TEXT NULL,
    `product_update_date` DATETIME NULL,
    `action` VARCHAR(255) NULL,
    `delivery_method` INT NULL,
    `min_pay_amount` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_configuration` (
    `id` VARCHAR(64) NOT NULL,
    `skey` VARCHAR(191) NULL,
    `svalue` TEXT NULL,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_configuration_skey` (`skey`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_contact_info` (
    `user_code` VARCHAR(255) NULL,
    `account_code` VARCHAR(255) NULL,
    `contact_info` TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_coupon` (
    `status` INT NULL,
    `valid_to` DATETIME NULL,
    `category` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_customer_verifications` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `basic_info_status` INT NULL,
    `passport_status` INT NULL,
    `driver_licence_status` INT NULL,
    `cn_id_card_status` INT NULL,
    `proof_of_address_status` INT NULL,
    `first_name` VARCHAR(255) NULL,
    `last_name` VARCHAR(255) NULL,
    `gender` INT NULL,
    `date_of_birth` VARCHAR(255) NULL,
    `primary_type` INT NULL,
    `passport_country` VARCHAR(255) NULL,
    `passport_first_name` VARCHAR(255) NULL,
    `passport_last_name` VARCHAR(255) NULL,
    `passport_date_of_birth` VARCHAR(255) NULL,
    `passport_number` VARCHAR(255) NULL,
    `driver_licence_first_name` VARCHAR(255) NULL,
    `driver_licence_last_name` VARCHAR(255) NULL,
    `driver_licence_date_of_birth` VARCHAR(255) NULL,
    `driver_licence_number` VARCHAR(255) NULL,
    `driver_licence_version` VARCHAR(255) NULL,
    `driver_licence_country` VARCHAR(255) NULL,
    `cn_id_card_number` VARCHAR(255) NULL,
    `cn_id_card_name` VARCHAR(255) NULL,
    `cn_id_card_date_of_birth` VARCHAR(255) NULL,
    `address` VARCHAR(255) NULL,
    `address_2` VARCHAR(255) NULL,
    `suburb` VARCHAR(255) NULL,
    `city` VARCHAR(255) NULL,
    `state` VARCHAR(255) NULL,
    `country` VARCHAR(255) NULL,
    `postal_code` VARCHAR(255) NULL,
    `proof_of_address_url` TEXT NULL,
    `modify_date` DATETIME NULL,
    `secondary_type` INT NULL,
    `passport_expire_date` VARCHAR(255) NULL,
    `passport_url` TEXT NULL,
    `driver_licence_url` TEXT NULL,
    `cn_id_card_url_front` VARCHAR(255) NULL,
    `cn_id_card_url_back` VARCHAR(255) NULL,
    `additional_docs` TEXT NULL,
    `comments` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_customers` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `avatar_url` TEXT NULL,
    `verification_status` INT NULL,
    `first_name` VARCHAR(255) NULL,
    `last_name` VARCHAR(255) NULL,
    `date_of_birth` VARCHAR(255) NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `nickname` VARCHAR(255) NULL,
    `description` TEXT NULL,
    `email` VARCHAR(255) NULL,
    `mobile` VARCHAR(255) NULL,
    `gender` VARCHAR(255) NULL,
    `source` VARCHAR(255) NULL,
    `referrer_id` INT NULL,
    `mobile_md5` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_daigou` (
    `id` VARCHAR(128) NOT NULL,
    `org_id` INT NULL,
    `user_id` VARCHAR(255) NULL,
    `invoice_id` VARCHAR(255) NULL,
    `invoice_url` TEXT NULL,
    `status` VARCHAR(255) NULL,
    `amount` DECIMAL(20,6) NULL,
    `amount_cny` DECIMAL(20,6) NULL,
    `manual_paid` INT NULL,
    `created_time` VARCHAR(32) NULL,
    `modified_time` VARCHAR(32) NULL,
    `paid_time` VARCHAR(32) NULL,
    `rate` DECIMAL(20,6) NULL,
    `fee` DECIMAL(20,6) NULL,
    `payer` VARCHAR(255) NULL,
    `payment_method` VARCHAR(255) NULL,
    `express` VARCHAR(255) NULL,
    `reference` VARCHAR(255) NULL,
    `wallet_id` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the order times are kept as the text the service writes (with milliseconds, or empty)
ALTER TABLE `d_daigou` MODIFY `created_time` VARCHAR(32) NULL, MODIFY `modified_time` VARCHAR(32) NULL, MODIFY `paid_time` VARCHAR(32) NULL;

CREATE TABLE IF NOT EXISTS `d_datazoo_verification_logs` (
    `type` INT NULL,
    `user_id` VARCHAR(255) NULL,
    `successful` TINYINT(1) NULL DEFAULT 0,
    `reference` VARCHAR(255) NULL,
    `request` TEXT NULL,
    `response` TEXT NULL,
    `created_on` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_dd_dis` (
    `order_id` VARCHAR(255) NULL,
    `dis_desc` TEXT NULL,
    `dis_time` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_dd_payment_order` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `customer_order_id` VARCHAR(255) NULL,
    `pay_amount` DECIMAL(20,6) NULL,
    `callback_url` TEXT NULL,
    `bank_account_name` VARCHAR(255) NULL,
    `bank_account_number` VARCHAR(255) NULL,
    `transaction_type` VARCHAR(255) NULL,
    `gateway` VARCHAR(255) NULL,
    `currency` VARCHAR(255) NULL,
    `status` VARCHAR(255) NULL,
    `system_order_id` VARCHAR(255) NULL,
    `gateway_order_id` VARCHAR(255) NULL,
    `gateway_reference` VARCHAR(255) NULL,
    `pay_type` VARCHAR(255) NULL,
    `pay_url` TEXT NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_directdebit` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `wallet_id` VARCHAR(255) NULL,
    `receipt` VARCHAR(255) NULL,
    `recv_time` VARCHAR(64) NULL,
    `settlement_date` VARCHAR(64) NULL,
    `response_code` VARCHAR(255) NULL,
    `status` INT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_fullversion` (
    `id` VARCHAR(128) NOT NULL,
    `info` TEXT NULL,
    `create_date` DATETIME NULL,
    `org_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_fx_rate` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `fx_rate_name` VARCHAR(255) NULL,
    `source_type` VARCHAR(255) NULL,
    `sub_type` VARCHAR(255) NULL,
    `create_date` DATETIME NULL,
    `rate` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_gateway_txn_info` (
    `txn_id` VARCHAR(128) NOT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `status` VARCHAR(255) NULL,
    PRIMARY KEY (`txn_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_invitation_code_details` (
    `sender_id` INT NULL,
    `receiver_id` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_invoice` (
    `order_id` VARCHAR(255) NULL,
    `org_id` INT NULL,
    `wallet_code` VARCHAR(255) NULL,
    `wallet_name` VARCHAR(255) NULL,
    `currency` INT NULL,
    `amount` DECIMAL(20,6) NULL,
    `user_name` VARCHAR(255) NULL,
    `user_id` VARCHAR(255) NULL,
    `status` INT NULL,
    `customer_name` VARCHAR(255) NULL,
    `return_url` TEXT NULL,
    `notify_url` TEXT NULL,
    `open_count` INT NULL,
    `max_count` INT NULL,
    `token` VARCHAR(255) NULL,
    `period_time` VARCHAR(255) NULL,
    `customer_id` VARCHAR(255) NULL,
    `cancel_status` INT NULL,
    `invoice_type` INT NULL,
    `contact_email` VARCHAR(255) NULL,
    `contact_phone` VARCHAR(255) NULL,
    `description` TEXT NULL,
    `reference` VARCHAR(255) NULL,
    `attachments_json` TEXT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `app` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_invoice_draft` (
    `id` VARCHAR(128) NOT NULL,
    `org_id` INT NULL,
    `wallet_code` VARCHAR(255) NULL,
    `wallet_name` VARCHAR(255) NULL,
    `currency` INT NULL,
    `amount` DECIMAL(20,6) NULL,
    `user_name` VARCHAR(255) NULL,
    `user_id` VARCHAR(255) NULL,
    `customer_name` VARCHAR(255) NULL,
    `contact_email` VARCHAR(255) NULL,
    `contact_phone` VARCHAR(255) NULL,
    `description` TEXT NULL,
    `reference` VARCHAR(255) NULL,
    `attachments_json` TEXT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_margin` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `merchant_id` INT NULL,
    `payment_method` VARCHAR(255) NULL,
    `und` VARCHAR(64) NULL,
    `pay` VARCHAR(64) NULL,
    `strategy` VARCHAR(64) NULL,
    `margin` DECIMAL(20,6) NULL,
    `is_apply_to_customer_fx` TINYINT(1) NULL DEFAULT 0,
    `merchant_ccy` VARCHAR(255) NULL,
    `customer_ccy` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_notification` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user` VARCHAR(255) NULL,
    `type` INT NULL,
    `read` INT NULL DEFAULT 0,
    `data` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_notify_setting` (
    `user_id` VARCHAR(255) NULL,
    `invoice_payment` TINYINT(1) NULL DEFAULT 0,
    `settlements` TINYINT(1) NULL DEFAULT 0,
    `system_update` TINYINT(1) NULL DEFAULT 0,
    `promotions` TINYINT(1) NULL DEFAULT 0,
    `merchant_detail_change` TINYINT(1) NULL DEFAULT 0,
    `online_payment` TINYINT(1) NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_onboard` (
    `org_id` INT NULL,
    `step` INT NULL,
    `business_name` VARCHAR(255) NULL,
    `brand_name` VARCHAR(255) NULL,
    `store` TEXT NULL,
    `contact` VARCHAR(255) NULL,
    `store_pics` TEXT NULL,
    `draft` INT NULL,
    `business_industry` VARCHAR(255) NULL,
    `expected_transaction` VARCHAR(255) NULL,
    `expected_customer_number` VARCHAR(255) NULL,
    `employee_number` VARCHAR(255) NULL,
    `address_pics` TEXT NULL,
    `certificate_pics` TEXT NULL,
    `directors` TEXT NULL,
    `shareholders` TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_open_weather` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `weather_info` TEXT NULL,
    `last_update` DATETIME NULL,
    `city_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_organisation` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `version` INT NOT NULL DEFAULT 0,
    `merchant_type` VARCHAR(64) NULL,
    `contact_email` VARCHAR(255) NULL,
    `contact_phone` VARCHAR(255) NULL,
    `registered_company_name` VARCHAR(255) NULL,
    `payment_gateway` VARCHAR(255) NULL,
    `verification_status` VARCHAR(64) NULL,
    `risk_level_type` VARCHAR(64) NULL,
    `created` DATETIME NULL,
    `contact_name` VARCHAR(255) NULL,
    `trade_name` VARCHAR(255) NULL,
    `primary_currency_id` INT NULL,
    `is_real_name` INT NULL,
    `updated` DATETIME NULL,
    `account_manager` VARCHAR(255) NULL,
    `account_manager_comment` VARCHAR(255) NULL,
    `address_city` VARCHAR(255) NULL,
    `address_country` VARCHAR(255) NULL,
    `address_postcode` VARCHAR(255) NULL,
    `address_street` VARCHAR(255) NULL,
    `address_suburb` VARCHAR(255) NULL,
    `affiliate_id` INT NULL,
    `application_ip_address` VARCHAR(255) NULL,
    `company_number` VARCHAR(255) NULL,
    `contact_english_name` VARCHAR(255) NULL,
    `contact_language` VARCHAR(255) NULL,
    `enabled` TINYINT(1) NULL DEFAULT 1,
    `incorporated_date` VARCHAR(255) NULL,
    `logo` TEXT NULL,
    `nationality` VARCHAR(255) NULL,
    `nature_of_business` VARCHAR(255) NULL,
    `regulated_business` TINYINT(1) NULL DEFAULT 0,
    `review_invoice` TINYINT(1) NULL DEFAULT 0,
    `sales_person` VARCHAR(255) NULL,
    `sales_person_comment` VARCHAR(255) NULL,
    `sales_person_percentage` VARCHAR(255) NULL,
    `verification_date` DATETIME NULL,
    `website` VARCHAR(255) NULL,
    `wechat` VARCHAR(255) NULL,
    `incorporated_place` VARCHAR(255) NULL,
    `expire_date` VARCHAR(255) NULL,
    `registration_files` TEXT NULL,
    `bank_accounts` TEXT NULL,
    `share_holders` TEXT NULL,
    `representatives` TEXT NULL,
    `date_of_issue` VARCHAR(255) NULL,
    `gender` VARCHAR(255) NULL,
    `withdraw_type` INT NULL,
    `withdraw_email` VARCHAR(255) NULL,
    `status` VARCHAR(255) NULL,
    `url_code` VARCHAR(255) NULL,
    `is_bind_card` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_organisation_point` (
    `org_id` INT NULL,
    `point` DECIMAL(20,6) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_organisation_world_cup` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `org_id` INT NULL,
    `point` DECIMAL(20,6) NULL,
    `activity_id` INT NULL,
    `activity_sub_id` INT NULL,
    `rate` DOUBLE NULL,
    `bet_time` DATETIME NULL,
    `bet_type` INT NULL,
    `settled` INT NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_point_details` (
    `org_id` INT NULL,
    `point` DECIMAL(20,6) NULL,
    `event_id` INT NULL,
    `comments` TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_polipay_order_info` (
    `transaction_ref_no` VARCHAR(255) NULL,
    `currency_code` VARCHAR(255) NULL,
    `country_name` VARCHAR(255) NULL,
    `country_code` VARCHAR(255) NULL,
    `payment_amount` VARCHAR(255) NULL,
    `amount_paid` VARCHAR(255) NULL,
    `established_date_time` DATETIME NULL,
    `merchant_established_date_time` DATETIME NULL,
    `start_date_time` DATETIME NULL,
    `end_date_time` DATETIME NULL,
    `bank_receipt` VARCHAR(255) NULL,
    `bank_receipt_date_time` DATETIME NULL,
    `transaction_status_code` VARCHAR(255) NULL,
    `error_code` VARCHAR(255) NULL,
    `error_message` TEXT NULL,
    `financial_institution_code` VARCHAR(255) NULL,
    `financial_institution_country_code` VARCHAR(255) NULL,
    `financial_institution_name` VARCHAR(255) NULL,
    `merchant_reference` VARCHAR(255) NULL,
    `merchant_data` TEXT NULL,
    `merchant_account_name` VARCHAR(255) NULL,
    `merchant_account_sort_code` VARCHAR(255) NULL,
    `merchant_account_suffix` VARCHAR(255) NULL,
    `merchant_account_number` VARCHAR(255) NULL,
    `payer_first_name` VARCHAR(255) NULL,
    `payer_family_name` VARCHAR(255) NULL,
    `payer_account_sort_code` VARCHAR(255) NULL,
    `payer_account_number` VARCHAR(255) NULL,
    `payer_account_suffix` VARCHAR(255) NULL,
    `create_date` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_pre_coupon` (
    `id` VARCHAR(128) NOT NULL,
    `valid_from` DATETIME NULL,
    `valid_to` DATETIME NULL,
    `business_id` INT NULL,
    `repeat_count` INT NULL,
    `time_zone` VARCHAR(255) NULL,
    `item_id` INT NULL,
    `gift_desc` TEXT NULL,
    `available_coupon_once` VARCHAR(255) NULL,
    `accepted_merchants` TEXT NULL,
    `time_range` VARCHAR(255) NULL,
    `limit_on_time_range` VARCHAR(255) NULL,
    `pre_amount` DECIMAL(20,6) NULL,
    `discount_rate` DECIMAL(20,6) NULL,
    `max_discount` DECIMAL(20,6) NULL,
    `fixed_fee` DECIMAL(20,6) NULL,
    `valid_days` INT NULL,
    `fee_rate` DECIMAL(20,6) NULL,
    `max_fee` DECIMAL(20,6) NULL,
    `sort_number` INT NULL,
    `preferential_info` TEXT NULL,
    `name` VARCHAR(255) NULL,
    `category` VARCHAR(255) NULL,
    `description` TEXT NULL,
    `condition` VARCHAR(255) NULL,
    `title` VARCHAR(255) NULL,
    `image` TEXT NULL,
    `logo` TEXT NULL,
    `type` INT NULL,
    `number` INT NULL,
    `currency` INT NULL,
    `discount` DECIMAL(20,6) NULL,
    `status` INT NULL,
    `good_type` INT NULL,
    `good_id` INT NULL,
    `user_id` VARCHAR(255) NULL,
    `virtual_good_order_id` VARCHAR(255) NULL,
    `created_on` DATETIME NULL,
    `modified_on` DATETIME NULL,
    `pre_coupon_tips` VARCHAR(255) NULL,
    `origin_price` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_prepaid_wallet` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `cost_rate` DECIMAL(20,6) NULL,
    `code` VARCHAR(255) NULL,
    `valid_from` DATETIME NULL,
    `valid_to` DATETIME NULL,
    `prepaid_amount` DECIMAL(20,6) NULL,
    `credit_amount` DECIMAL(20,6) NULL,
    `modify_date` DATETIME NULL,
    `business_id` INT NULL,
    `agreement_url` TEXT NULL,
    `approve_date` DATETIME NULL,
    `create_date` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_prepaid_wallet_detail` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `prepaid_wallet_code` VARCHAR(255) NULL,
    `transaction_amount` DECIMAL(20,6) NULL,
    `cost_rate` DECIMAL(20,6) NULL,
    `transaction_id` VARCHAR(255) NULL,
    `original_amount` DECIMAL(20,6) NULL,
    `currency` VARCHAR(255) NULL,
    `payment_method` VARCHAR(255) NULL,
    `prepaid_amount` DECIMAL(20,6) NULL,
    `reference` VARCHAR(255) NULL,
    `type` VARCHAR(255) NULL,
    `user_id` VARCHAR(255) NULL,
    `user_name` VARCHAR(255) NULL,
    `credit_balance` DECIMAL(20,6) NULL,
    `prepaid_balance` DECIMAL(20,6) NULL,
    `price_rate` DECIMAL(20,6) NULL,
    `net` DECIMAL(20,6) NULL,
    `modify_date` DATETIME NULL,
    `create_date` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_pricing_plan` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `merchant_id` INT NULL,
    `payment_method` VARCHAR(64) NULL,
    `in_app` INT NULL,
    `merchant_ccy` VARCHAR(64) NULL,
    `customer_ccy` VARCHAR(64) NULL,
    `margin` DECIMAL(20,6) NULL,
    `profit_sharing` DECIMAL(20,6) NULL,
    `is_merchant_pays_margin` TINYINT(1) NULL DEFAULT 0,
    `comments` TEXT NULL,
    `is_active` TINYINT(1) NULL DEFAULT 0,
    `pay_type` VARCHAR(255) NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `version` INT NULL DEFAULT 0,
    `update_app` VARCHAR(64) NULL,
    `update_svc` VARCHAR(64) NULL,
    `update_user` VARCHAR(255) NULL,
    `effective_date` DATETIME NULL,
    `expiry_date` DATETIME NULL,
    `maximum_margin` DECIMAL(20,6) NULL,
    `account_code` VARCHAR(255) NULL,
    `minimum_margin` DECIMAL(20,6) NULL,
    `fixed_fee` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_pricing_plan_default` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `version` INT NOT NULL DEFAULT 0,
    `update_app` VARCHAR(64) NULL,
    `update_svc` VARCHAR(64) NULL,
    `update_user` VARCHAR(255) NULL,
    `merchant_id` INT NULL,
    `effective_date` DATETIME NULL,
    `payment_method` VARCHAR(64) NULL,
    `in_app` INT NULL,
    `merchant_ccy` VARCHAR(64) NULL,
    `customer_ccy` VARCHAR(64) NULL,
    `expiry_date` DATETIME NULL,
    `margin` DECIMAL(20,6) NULL,
    `is_merchant_pays_margin` TINYINT(1) NOT NULL DEFAULT 0,
    `is_active` TINYINT(1) NOT NULL DEFAULT 0,
    `comments` TEXT NULL,
    `pay_type` VARCHAR(255) NULL,
    `profit_sharing` DECIMAL(20,6) NULL,
    `maximum_margin` DECIMAL(20,6) NULL,
    `account_code` VARCHAR(255) NULL,
    `merchant_type` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_remittance` (
    `id` VARCHAR(128) NOT NULL,
    `user_id` VARCHAR(255) NULL,
    `receiver_id` INT NULL,
    `txn_id` VARCHAR(255) NULL,
    `rate` DECIMAL(20,6) NULL,
    `buy_currency` VARCHAR(255) NULL,
    `buy_amount` DECIMAL(20,6) NULL,
    `sell_currency` VARCHAR(255) NULL,
    `sell_amount` DECIMAL(20,6) NULL,
    `status` INT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `cfg_order_id` INT NULL,
    `notes` TEXT NULL,
    `message` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_remittance_receiver` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `name` VARCHAR(255) NULL,
    `account_name` VARCHAR(255) NULL,
    `account_number` VARCHAR(255) NULL,
    `bank_id` INT NULL,
    `bank_code` VARCHAR(255) NULL,
    `bank_name` VARCHAR(255) NULL,
    `province` VARCHAR(255) NULL,
    `city` VARCHAR(255) NULL,
    `town` VARCHAR(255) NULL,
    `branch_name` VARCHAR(255) NULL,
    `last_time` DATETIME NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_roles` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `permissions` TEXT NULL,
    `name` VARCHAR(255) NULL,
    `orgid` INT NULL,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_roles_orgid_name` (`orgid`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_rule_refund` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `merchant_id` VARCHAR(255) NULL,
    `tran_type` VARCHAR(255) NULL,
    `pay_method` VARCHAR(255) NULL,
    `monthly_count_limit` VARCHAR(255) NULL,
    `monthly_count_limit_msg` VARCHAR(255) NULL,
    `monthly_amount_limit` VARCHAR(255) NULL,
    `monthly_amount_limit_msg` VARCHAR(255) NULL,
    `valid_paymethod` VARCHAR(255) NULL,
    `valid_paymethod_msg` VARCHAR(255) NULL,
    `refund_charge` VARCHAR(255) NULL,
    `ccy` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_rule_transaction` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `merchant_id` VARCHAR(255) NULL,
    `tran_type` VARCHAR(255) NULL,
    `pay_method` VARCHAR(255) NULL,
    `down_limit` VARCHAR(255) NULL,
    `down_msg` VARCHAR(255) NULL,
    `daily_limit` VARCHAR(255) NULL,
    `daily_limit_msg` VARCHAR(255) NULL,
    `daily_count_limit` VARCHAR(255) NULL,
    `daily_count_limit_msg` VARCHAR(255) NULL,
    `up_limit` VARCHAR(255) NULL,
    `up_msg` VARCHAR(255) NULL,
    `alert_threshold` VARCHAR(255) NULL,
    `ccy` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_settle_order` (
    `settle_order_id` VARCHAR(255) NULL,
    `order_id` VARCHAR(255) NULL,
    `org_id` INT NULL,
    `wallet_name` VARCHAR(255) NULL,
    `currency` INT NULL,
    `amount` DECIMAL(20,6) NULL,
    `status` INT NULL,
    `payee_name` VARCHAR(255) NULL,
    `payee_bank_country` INT NULL,
    `payee_register_bank` VARCHAR(255) NULL,
    `payee_account_number` VARCHAR(255) NULL,
    `payee_account_name` VARCHAR(255) NULL,
    `payee_intermediary_bank` VARCHAR(255) NULL,
    `payee_branch_bank_address` VARCHAR(255) NULL,
    `payee_swift_code` VARCHAR(255) NULL,
    `payee_line_number` VARCHAR(255) NULL,
    `payer_code` VARCHAR(255) NULL,
    `settle_bank_id` INT NULL,
    `linkman_address` VARCHAR(255) NULL,
    `reference` VARCHAR(255) NULL,
    `reason` TEXT NULL,
    `staff` VARCHAR(255) NULL,
    `type` INT NULL,
    `parent_id` VARCHAR(255) NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_settle_white_org` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `org_id` INT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_static_qr_code_used` (
    `qr_code_id` INT NULL,
    `order_id` VARCHAR(255) NULL,
    `transaction_nonce` VARCHAR(255) NULL,
    `customer_particulars` VARCHAR(255) NULL,
    `customer_reference` VARCHAR(255) NULL,
    `customer_code` VARCHAR(255) NULL,
    `payer_reference` VARCHAR(255) NULL,
    `merchant_reference` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_static_qr_codes` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `uni_code` VARCHAR(255) NULL,
    `organisation_id` INT NULL,
    `short_code` VARCHAR(255) NULL,
    `account_code` VARCHAR(255) NULL,
    `user_code` VARCHAR(255) NULL,
    `track_code` VARCHAR(255) NULL,
    `payment_limitation` INT NULL,
    `name` VARCHAR(255) NULL,
    `parameters` TEXT NULL,
    `base_url` TEXT NULL,
    `amount` DECIMAL(20,6) NULL,
    `gateways` TEXT NULL,
    `particulars_required` TINYINT(1) NOT NULL DEFAULT 0,
    `code_required` TINYINT(1) NOT NULL DEFAULT 0,
    `reference_required` TINYINT(1) NOT NULL DEFAULT 0,
    `code_hint` VARCHAR(255) NULL,
    `particulars_hint` VARCHAR(255) NULL,
    `reference_hint` VARCHAR(255) NULL,
    `payer_reference` VARCHAR(255) NULL,
    `merchant_reference` VARCHAR(255) NULL,
    `created_on` DATETIME NULL,
    `updated_on` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_task` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `version` INT NULL DEFAULT 0,
    `assigned_admin_email` VARCHAR(255) NULL,
    `status` VARCHAR(64) NULL,
    `task_type_id` INT NULL,
    `update_date` DATETIME NULL,
    `notes` TEXT NULL,
    `number_of_times_ignored` INT NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `update_app` VARCHAR(64) NULL,
    `update_svc` VARCHAR(64) NULL,
    `update_user` VARCHAR(255) NULL,
    `description` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_task_history` (
    `history_id` BIGINT NOT NULL AUTO_INCREMENT,
    `id` INT NULL,
    `updated` DATETIME NULL,
    `created` DATETIME NULL,
    `version` INT NULL DEFAULT 0,
    `update_app` VARCHAR(64) NULL,
    `update_svc` VARCHAR(64) NULL,
    `update_user` VARCHAR(255) NULL,
    `status` VARCHAR(64) NULL,
    `assigned_admin_email` VARCHAR(255) NULL,
    `description` TEXT NULL,
    `notes` TEXT NULL,
    `number_of_times_ignored` INT NULL,
    PRIMARY KEY (`history_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_task_type` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `task_code` VARCHAR(64) NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_tasks` (
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `assigned_admin_id` INT NULL,
    `version` INT NULL DEFAULT 0,
    `task_type` INT NULL,
    `status` VARCHAR(255) NULL,
    `description` TEXT NULL,
    `source` VARCHAR(255) NULL,
    `parameter` TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_ticket_agents` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `merchant_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_ticket_session_available_dates` (
    `ticket_session_id` INT NULL,
    `date` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_ticket_sessions` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `queue` INT NULL,
    `business_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_tickets` (
    `id` VARCHAR(128) NOT NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    `business_id` INT NULL,
    `queue` INT NULL,
    `session_id` INT NULL,
    `stock_quantity` INT NOT NULL DEFAULT 0,
    `virtual_good_id` INT NULL,
    `commission_type` INT NULL,
    `price` DECIMAL(20,6) NULL,
    `fixed_fee` DECIMAL(20,6) NULL,
    `fee_rate` DECIMAL(20,6) NULL,
    `max_fee` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_transaction_clock` (
    `clock_type` VARCHAR(64) NULL,
    `transaction_date` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_transaction_daily_statistic` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `date` DATE NULL,
    `merchant_id` INT NULL,
    `tran_type` VARCHAR(64) NULL,
    `count` INT NULL,
    `ccy` VARCHAR(16) NULL,
    `pay_amount` DECIMAL(20,6) NULL,
    `amount_cny` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_transaction_fee_reward_report` (
    `reward_month` VARCHAR(255) NULL,
    `organisation_id` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_transaction_fee_tier_rule` (
    `currency` VARCHAR(255) NULL,
    `rules` TEXT NULL,
    `enable` TINYINT(1) NOT NULL DEFAULT 1,
    `updated_at` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_transaction_order` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `order_id` VARCHAR(255) NULL,
    `account_id` VARCHAR(255) NULL,
    `bank_account` VARCHAR(255) NULL,
    `pay_org_id` INT NULL,
    `version` INT NOT NULL DEFAULT 0,
    `organisation_id` INT NULL,
    `amount` DECIMAL(20,6) NULL,
    `status` VARCHAR(64) NULL,
    `type` VARCHAR(255) NULL,
    `prepaid_wallet_code` VARCHAR(255) NULL,
    `payment_method` VARCHAR(255) NULL,
    `currency` VARCHAR(255) NULL,
    `payer_id` VARCHAR(255) NULL,
    `payer_name` VARCHAR(255) NULL,
    `create_date` DATETIME NULL,
    `nonce` VARCHAR(255) NULL,
    `merchant_reference` VARCHAR(255) NULL,
    `payer_reference` VARCHAR(255) NULL,
    `pay_amount` DECIMAL(20,6) NULL,
    `modify_date` DATETIME NULL,
    `pay_currency` VARCHAR(255) NULL,
    `verify_status` VARCHAR(64) NULL,
    `gateway` INT NULL,
    `customer_order_id` VARCHAR(255) NULL,
    `user_id` VARCHAR(255) NULL,
    `ip` VARCHAR(255) NULL,
    `product_name` VARCHAR(255) NULL,
    `return_url` TEXT NULL,
    `callback_url` TEXT NULL,
    `present_qr` VARCHAR(255) NULL,
    `in_app` INT NULL,
    `pay_amountCNY` DECIMAL(20,6) NULL,
    `amountCNY` DECIMAL(20,6) NULL,
    `margin` DECIMAL(20,6) NULL,
    `profit_sharing` DECIMAL(20,6) NULL,
    `host_type` INT NULL,
    `goods_detail` TEXT NULL,
    `left_amount` DECIMAL(20,6) NULL,
    `payee_name` VARCHAR(255) NULL,
    `pay_account_id` VARCHAR(255) NULL,
    `source` VARCHAR(255) NULL,
    `product_type` VARCHAR(255) NULL,
    `left_amountCNY` DECIMAL(20,6) NULL,
    `refund_flag` INT NOT NULL DEFAULT 0,
    `rate` DECIMAL(20,6) NULL,
    `gateway_fee` DECIMAL(20,6) NULL,
    `gateway_feeCNY` DECIMAL(20,6) NULL,
    `payease_rate` DECIMAL(20,6) NULL,
    `merchant_fee` DECIMAL(20,6) NULL,
    `notification_flag` INT NOT NULL DEFAULT 0,
    `bnz_time` VARCHAR(255) NULL,
    `gross` DECIMAL(20,6) NULL,
    `grossCNY` DECIMAL(20,6) NULL,
    `net` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_transaction_order_order_id` (`order_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_user_bank_account` (
    `user_id` VARCHAR(255) NULL,
    `bank_account_id` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_useraccount` (
    `user_code` VARCHAR(255) NULL,
    `account_code` VARCHAR(255) NULL,
    `disabled` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_users` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `code` VARCHAR(255) NULL,
    `organisation_id` INT NULL,
    `version` INT NOT NULL DEFAULT 0,
    `secret_key` VARCHAR(255) NULL,
    `salt` VARCHAR(255) NULL,
    `email` VARCHAR(255) NULL,
    `password` VARCHAR(255) NULL,
    `name` VARCHAR(255) NULL,
    `preferred_language` VARCHAR(255) NULL,
    `locked` TINYINT(1) NULL DEFAULT 0,
    `roles_id` INT NULL,
    `activate` INT NULL,
    `disabled` INT NULL,
    `login_count` INT NULL DEFAULT 0,
    `phone_num` VARCHAR(255) NULL,
    `login_multiple` TINYINT(1) NOT NULL DEFAULT 0,
    `payment_password` VARCHAR(255) NULL,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_users_code` (`code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_virtual_good_order_options` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `category` INT NULL,
    `agent_id` INT NULL,
    `allow_multiple_items` TINYINT(1) NOT NULL DEFAULT 0,
    `send_agent_email` TINYINT(1) NOT NULL DEFAULT 0,
    `send_user_success_email` TINYINT(1) NOT NULL DEFAULT 0,
    `send_user_failure_email` TINYINT(1) NOT NULL DEFAULT 0,
    `send_user_success_text` TINYINT(1) NOT NULL DEFAULT 0,
    `send_user_failure_text` TINYINT(1) NOT NULL DEFAULT 0,
    `send_user_success_push` TINYINT(1) NOT NULL DEFAULT 0,
    `send_user_failure_push` TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_virtual_good_voucher_batches` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `inventory_id` INT NULL,
    `admin_user_id` INT NULL,
    `valid_to` DATETIME NULL,
    `total` INT NULL,
    `created` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_virtual_good_voucher_inventories` (
    `virtual_good_id` INT NULL,
    `inventory_id` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_virtual_good_vouchers` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `user_id` VARCHAR(255) NULL,
    `inventory_id` INT NULL,
    `valid_to` DATETIME NULL,
    `redemption_date` DATETIME NULL,
    `virtual_good_order_id` VARCHAR(255) NULL,
    `deleted` TINYINT(1) NULL DEFAULT 0,
    `virtual_good_id` INT NULL,
    `purchase_date` DATETIME NULL,
    `download_url` TEXT NULL,
    `barcode` VARCHAR(255) NULL,
    `redeem_code` VARCHAR(255) NULL,
    `modify_date` DATETIME NULL,
    `batch_id` INT NULL,
    `pin` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_virtual_goods` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `detail_id` VARCHAR(255) NULL,
    `wallet_id` VARCHAR(255) NULL,
    `category` INT NULL,
    `company` VARCHAR(255) NULL,
    `price` DECIMAL(20,6) NULL,
    `cost` DECIMAL(20,6) NULL,
    `product_id` VARCHAR(255) NULL,
    `product_name` VARCHAR(255) NULL,
    `product_name_cn` VARCHAR(255) NULL,
    `value` DECIMAL(20,6) NULL,
    `currency` VARCHAR(255) NULL,
    `conditions` TEXT NULL,
    `conditions_cn` TEXT NULL,
    `terms` TEXT NULL,
    `terms_cn` TEXT NULL,
    `limitation_amount` INT NULL,
    `limitation_value` INT NULL,
    `limitation_type` INT NULL,
    `inventory_amount` INT NULL,
    `sold_out_soon` TINYINT(1) NOT NULL DEFAULT 0,
    `shipping_fee_group_id` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_virtual_goods_order` (
    `id` VARCHAR(128) NOT NULL,
    `item_id` INT NULL,
    `user_id` VARCHAR(255) NULL,
    `category` INT NULL,
    `status` INT NULL,
    `create_date` DATETIME NULL,
    `quantity` INT NULL,
    `items` TEXT NULL,
    `info` TEXT NULL,
    `snapshot` TEXT NULL,
    `shipping_fee` DECIMAL(20,6) NULL,
    `modify_date` DATETIME NULL,
    `txn_id` VARCHAR(255) NULL,
    `out_trade_no` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_wallet` (
    `code` VARCHAR(255) NULL,
    `organisation_id` INT NULL,
    `industry_code` VARCHAR(255) NULL,
    `amount_limitation` DECIMAL(20,6) NULL,
    `wechat_mcc_code` VARCHAR(255) NULL,
    `mcc_code` VARCHAR(255) NULL,
    `currency` INT NULL,
    `amount` DECIMAL(20,6) NULL DEFAULT 0,
    `sub_appid` VARCHAR(255) NULL,
    `active` INT NOT NULL DEFAULT 1,
    `channel_type` VARCHAR(255) NULL,
    `store_id` VARCHAR(255) NULL,
    `store_name` VARCHAR(255) NULL,
    `sub_mch_id` VARCHAR(255) NULL,
    `threshold` DECIMAL(20,6) NULL,
    `unavailable_amount` DECIMAL(20,6) NOT NULL DEFAULT 0,
    `account_name` VARCHAR(255) NULL,
    `account_logo` VARCHAR(255) NULL,
    `website_url` TEXT NULL,
    `payment_method` VARCHAR(255) NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `secmerchant_name` VARCHAR(255) NULL,
    `secmerchant_id` VARCHAR(255) NULL,
    `secmerchant_country_code` VARCHAR(255) NULL,
    `secmerchant_refer_url` TEXT NULL,
    `currency_additional` VARCHAR(255) NULL,
    `disabled` INT NULL,
    `version` INT NOT NULL DEFAULT 0,
    `credit` DECIMAL(20,6) NULL DEFAULT 0,
    `openid` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a new wallet takes payments on both channels
ALTER TABLE `d_wallet` ALTER COLUMN `channel_type` SET DEFAULT 'online,offline';

CREATE TABLE IF NOT EXISTS `d_wallet_bank_accounts` (
    `wallet_id` VARCHAR(255) NULL,
    `bank_account_id` INT NULL,
    `default_settlement_account` TINYINT(1) NOT NULL DEFAULT 0,
    `settlement_reference` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_wallet_detail` (
    `transaction_id` VARCHAR(255) NULL,
    `transaction_type` VARCHAR(255) NULL,
    `code` VARCHAR(255) NULL,
    `currency` INT NULL,
    `available_balance` DECIMAL(20,6) NULL,
    `unavailable_balance` DECIMAL(20,6) NULL,
    `transaction_amount` DECIMAL(20,6) NULL,
    `create_date` DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_WALLET_PAYEASETYPE` (
    `wallet_code` VARCHAR(255) NULL,
    `payease_no` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_wechat_users` (
    `openid` VARCHAR(255) NULL,
    `nickname` VARCHAR(255) NULL,
    `sex` INT NULL,
    `country` VARCHAR(255) NULL,
    `province` VARCHAR(255) NULL,
    `city` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_wechat_users_old` (
    `openid` VARCHAR(255) NULL,
    `nickname` VARCHAR(255) NULL,
    `sex` INT NULL,
    `country` VARCHAR(255) NULL,
    `province` VARCHAR(255) NULL,
    `city` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_withdraw_money_order` (
    `order_id` VARCHAR(255) NULL,
    `org_id` INT NULL,
    `code` VARCHAR(255) NULL,
    `account_id` VARCHAR(255) NULL,
    `name` VARCHAR(255) NULL,
    `currency` INT NULL,
    `amount` DECIMAL(20,6) NULL,
    `transfer_fee` INT NULL,
    `service_fee` INT NULL,
    `status` INT NULL,
    `payee` VARCHAR(255) NULL,
    `account_name` VARCHAR(255) NULL,
    `linkman_address` VARCHAR(255) NULL,
    `linkman_country` INT NULL,
    `country` INT NULL,
    `register_bank` VARCHAR(255) NULL,
    `account_number` VARCHAR(255) NULL,
    `branch_bank_address` VARCHAR(255) NULL,
    `swift_code` VARCHAR(255) NULL,
    `intermediary_bank` VARCHAR(255) NULL,
    `email` VARCHAR(255) NULL,
    `tel` VARCHAR(255) NULL,
    `phone` VARCHAR(255) NULL,
    `fax` VARCHAR(255) NULL,
    `more_information` TEXT NULL,
    `reference` VARCHAR(255) NULL,
    `reject_reason` TEXT NULL,
    `ip` VARCHAR(255) NULL,
    `type` INT NULL,
    `create_date` DATETIME NULL,
    `modify_date` DATETIME NULL,
    `transaction_id` VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `d_world_cup_odds` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `activity_id` INT NULL,
    `activity_sub_id` INT NULL,
    `rate_type` INT NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `odds` DECIMAL(20,6) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_area` (
    `id` INT NOT NULL,
    `area_level` INT NULL,
    `parent_id` INT NULL,
    `queue` INT NULL,
    `area_name_cn` VARCHAR(255) NULL,
    `area_name` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_coupon_category` (
    `id` INT NOT NULL,
    `name` VARCHAR(255) NULL,
    `title` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_currency` (
    `id` INT NOT NULL,
    `currency` VARCHAR(255) NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `add_date` DATETIME NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_fx_bank_address` (
    `id` INT NOT NULL,
    `head_bank_code` INT NULL,
    `province` VARCHAR(255) NULL,
    `city` VARCHAR(255) NULL,
    `city_code` INT NULL,
    `area` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_fx_bank_item` (
    `id` INT NOT NULL,
    `head_code` INT NULL,
    `city_code` INT NULL,
    `bank_name` VARCHAR(255) NULL,
    `code` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_fx_head_bank` (
    `id` INT NOT NULL,
    `name` VARCHAR(255) NULL,
    `code` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_keypair` (
    `id` INT NOT NULL,
    `enkey` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_paycompany_info` (
    `id` INT NOT NULL,
    `sub_type` VARCHAR(255) NULL,
    `account_no` VARCHAR(255) NULL,
    `account_name` VARCHAR(255) NULL,
    `account_password` VARCHAR(255) NULL,
    `basic_rate` INT NULL,
    `pay_rate` INT NULL,
    `fixed_fee` INT NULL,
    `max_fee` INT NULL,
    `currency_additional` VARCHAR(64) NULL,
    `name` VARCHAR(255) NULL,
    `code` INT NULL,
    `attribute` TEXT NULL,
    `currency` INT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_payease_banks` (
    `id` INT NOT NULL,
    `bank_id` INT NULL,
    `bank_name` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_payment_gateway` (
    `id` INT NOT NULL,
    `gateway` VARCHAR(255) NULL,
    `enabled` TINYINT(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_permission` (
    `id` INT NOT NULL,
    `data` TEXT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_risk_level` (
    `id` INT NOT NULL,
    `merchant_type` VARCHAR(64) NULL,
    `min_value` INT NULL,
    `max_value` INT NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    `risk_level_type` VARCHAR(64) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_task_type` (
    `id` INT NOT NULL,
    `task_code` VARCHAR(64) NULL,
    `created` DATETIME NULL,
    `updated` DATETIME NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_version` (
    `id` INT NOT NULL,
    `version` VARCHAR(255) NULL,
    `address` VARCHAR(255) NULL,
    `version_desc` VARCHAR(255) NULL,
    `ios_version` VARCHAR(255) NULL,
    `ios_address` VARCHAR(255) NULL,
    `ios_version_desc` VARCHAR(255) NULL,
    `google_version` VARCHAR(255) NULL,
    `google_address` VARCHAR(255) NULL,
    `google_version_desc` VARCHAR(255) NULL,
    `n_version` VARCHAR(255) NULL,
    `n_address` VARCHAR(255) NULL,
    `n_version_desc` VARCHAR(255) NULL,
    `n_ios_version` VARCHAR(255) NULL,
    `n_ios_address` VARCHAR(255) NULL,
    `n_ios_version_desc` VARCHAR(255) NULL,
    `n_google_version` VARCHAR(255) NULL,
    `n_google_address` VARCHAR(255) NULL,
    `n_google_version_desc` VARCHAR(255) NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE OR REPLACE VIEW `v_coupon_transaction_view` AS
SELECT t.* FROM `d_transaction_order` t
WHERE EXISTS (SELECT 1 FROM `d_app_coupon_takes` c WHERE c.transaction_id = t.order_id AND c.deleted = 0);
