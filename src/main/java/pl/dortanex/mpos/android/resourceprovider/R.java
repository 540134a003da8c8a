package pl.dortanex.mpos.android.resourceprovider;

@SuppressWarnings("ALL")
public final class R {

	private R() {
		// Do not instantiate this class
	}
	public static final class color {
		public static final int transaction_completed = 0x7f0600e4;
		public static final int transaction_error = 0x7f0600e5;
		public static final int transaction_ok = 0x7f0600e6;
		public static final int transaction_voided = 0x7f0600e7;
		public static final int transaction_warning = 0x7f0600e8;

		private color() {
			// Do not instantiate this sub-class
		}
	}

	public static final class string {

		public static final int aborted = 0x7f12001b;
		public static final int accepted = 0x7f12001c;
		public static final int app_name = 0x7f12001f;
		public static final int cancelled = 0x7f120024;
		public static final int card_entry_mode_contactless = 0x7f120025;
		public static final int card_entry_mode_fallback = 0x7f120026;
		public static final int card_entry_mode_icc = 0x7f120027;
		public static final int card_entry_mode_invalid = 0x7f120028;
		public static final int card_entry_mode_magstripe = 0x7f120029;
		public static final int card_entry_mode_manual = 0x7f12002a;
		public static final int date_format = 0x7f120043;
		public static final int declined = 0x7f120044;
		public static final int in_doubt = 0x7f12004c;
		public static final int manual_entry_mode_internet_order = 0x7f12004e;
		public static final int manual_entry_mode_mail_order = 0x7f12004f;
		public static final int manual_entry_mode_telephone_order = 0x7f120050;
		public static final int missing = 0x7f120065;
		public static final int payment_user_status_unknown = 0x7f1200a7;
		public static final int pin_correct = 0x7f1200a8;
		public static final int pin_incorrect = 0x7f1200a9;
		public static final int pinpad_accepted = 0x7f1200aa;
		public static final int pinpad_amount = 0x7f1200ab;
		public static final int pinpad_card_blocked = 0x7f1200ac;
		public static final int pinpad_card_collision = 0x7f1200ad;
		public static final int pinpad_card_not_supported_reason = 0x7f1200ae;
		public static final int pinpad_card_number = 0x7f1200af;
		public static final int pinpad_card_unuseable = 0x7f1200b0;
		public static final int pinpad_dcc_question = 0x7f1200b1;
		public static final int pinpad_declined = 0x7f1200b2;
		public static final int pinpad_drag_magstripe = 0x7f1200b3;
		public static final int pinpad_empty_message = 0x7f1200b4;
		public static final int pinpad_enter_cvv2 = 0x7f1200b5;
		public static final int pinpad_enter_pin = 0x7f1200b6;
		public static final int pinpad_expiration_date = 0x7f1200b7;
		public static final int pinpad_idle = 0x7f1200b9;
		public static final int pinpad_incorrect_pin = 0x7f1200ba;
		public static final int pinpad_initializing = 0x7f1200bb;
		public static final int pinpad_insert_card = 0x7f1200bc;
		public static final int pinpad_internal_application_error_reason = 0x7f1200bd;
		public static final int pinpad_invalid_card_number = 0x7f1200be;
		public static final int pinpad_manual_transaction = 0x7f1200bf;
		public static final int pinpad_pin_last_attempt = 0x7f1200c0;
		public static final int pinpad_present_card = 0x7f1200c1;
		public static final int pinpad_processing = 0x7f1200c2;
		public static final int pinpad_remove_card = 0x7f1200c3;
		public static final int pinpad_select_application = 0x7f1200c4;
		public static final int pinpad_signature_needed = 0x7f1200c5;
		public static final int pinpad_transaction_error = 0x7f1200c6;
		public static final int pinpad_try_other_interface = 0x7f1200c7;
		public static final int preauthorized = 0x7f1200c8;
		public static final int preauthorized_completed = 0x7f1200c9;
		public static final int signature_correct = 0x7f1200cc;
		public static final int signature_incorrect = 0x7f1200cd;
		public static final int signature_needed = 0x7f1200ce;
		public static final int signature_unknown = 0x7f1200cf;
		public static final int sms_template_aid = 0x7f1200d0;
		public static final int sms_template_amount_info = 0x7f1200d1;
		public static final int sms_template_application = 0x7f1200d2;
		public static final int sms_template_application_aid = 0x7f1200d3;
		public static final int sms_template_auth_code = 0x7f1200d4;
		public static final int sms_template_card_number = 0x7f1200d5;
		public static final int sms_template_contactless_info = 0x7f1200d6;
		public static final int sms_template_date_info = 0x7f1200d7;
        public static final int sms_template_header_info = 0x7f1200d8;
        public static final int sms_template_transaction_status_info = 0x7f1200d9 ;
        public static final int sms_template_with_link = 0x7f1200da;
		public static final int transaction_type_preauth = 0x7f1200dd;
		public static final int transaction_type_refund = 0x7f1200de;
		public static final int transaction_type_sale = 0x7f1200df;
		public static final int unknown_transaction = 0x7f1200e0;
		public static final int voided = 0x7f1200e3;

		private string() {
			// Do not instantiate this sub-class
		}
	}
}
