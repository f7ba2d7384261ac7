package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

final class ProtocolMessageBuilder extends RequestEncoder {

	// strings sent once per message and referenced by their offset
	private byte[] stringTable = null;
	private int stringTableLength = 0;
	private boolean loggedIn = false;
	private byte codePage = 0;
	private static final byte[] DEFAULT_HEADER = new byte[]{3, 1, 106, 0, -55, 5,
			3, 49, 46, 49, 0, 1, 109, 110, 112, -128};
	private static final byte[] VERSION_BLOCK = new byte[]{1, 1, -13, 7, 3, 49,
			46, 49, 0, 1};
	private static final byte[] HEADER_PREFIX = new byte[]{3, 1, 106};
	private static final byte[] HEADER_SUFFIX = new byte[]{-55, 5, 3, 49, 46,
			49, 0, 1, 109, 110, 112, -128};
	private static final byte[] CLIENT_TAG = new byte[]{1, 111};
	private static final byte[] PAIR_END = new byte[]{1, 1};
	private static final byte[] MESSAGE_START = new byte[]{114, 116, 118, -128};
	private static final byte[] FLAG_SET = new byte[]{32};
	private static final byte[] FLAG_CLEAR = new byte[]{33};
	private static final byte[] HOST_TAG = new byte[]{1, 117};
	private static final byte[] END = new byte[]{1};
	private static final byte[] NEW_SESSION_MARK = new byte[]{17};
	private static final byte[] SESSION_MARK = new byte[]{25};
	private static final byte[] STR_START = new byte[]{3};
	private static final byte[] STR_END = new byte[]{0};
	private static final byte[] CAPABILITY_CODES = new byte[]{68, 67, 69, 77, 78};

	ProtocolMessageBuilder(String var1, String var2) {
		super(var1, var2);
	}

	public final byte[] buildSubmitRequest(String var1, String var2, String var3,
			String[] var4, String var5, String var6, Vector var7) {
		String var8 = null;
		String var9 = null;
		if (var7 != null) {
			for(int var11 = 0; var11 < var7.size(); ++var11) {
				String[] var12 = (String[])((String[])var7.elementAt(var11));
				if (NetworkConfig.isYahooSelected()) {
					if (!"Auto-Login".equals(var12[0]) && !"Login-Token".equals(var12[0])
							&& !"GoMobile-Token".equals(var12[0]) && "GoMobile-Activate".equals(var12[0])) {
					}
				} else if (NetworkConfig.isAimSelected()) {
					if (!"SendExtBlock".equals(var12[0])) {
						if ("ContactListMaxSize".equals(var12[0])) {
							var8 = var12[1];
						} else if ("Invisible".equals(var12[0])) {
							var9 = var12[1];
						} else if (!"ActivateAutoWake".equals(var12[0]) && !"AutoWakePermanent".equals(var12[0])
								&& !"ClientCookie".equals(var12[0])) {
							"LoginCookie".equals(var12[0]);
						}
					}
				}
			}
		}

		byte[] var15;
		// Content choice in order of precedence: each entry of var4 becomes a 271 element;
		// otherwise var5 as a 270 element; otherwise var2 as 289; if all are empty, nothing is
		// added.
		if (var4 != null && var4.length > 0) {
			byte[][] var16 = new byte[var4.length][];

			for(int var17 = 0; var17 < var4.length; ++var17) {
				var16[var17] = this.encodeElement((short)271, this.encodeString(var4[var17]));
			}

			var15 = concatBytes(var16);
		} else if (!ChatTextUtil.isEmpty(var5)) {
			var15 = this.encodeElement((short)270, this.encodeString(var5));
		} else if (ChatTextUtil.isEmpty(var2)) {
			var15 = new byte[0];
		} else {
			var15 = this.encodeElement((short)289, this.encodeString(var2));
		}

		// Resets the page so the next encodeTag starts from page 0. Tag 285 is in page 1 (0x011D),
		// so it emits a page switch first.
		this.codePage = 0;
		byte[] var19 = null;
		if (var6.length() > 0) {
			int var20 = ChatTextUtil.parseIntOr(var6, 0);
			// Integer parsed from var6, default 0, written as a fixed 4-byte big-endian opaque.
			// Example: 258 gives {-61, 4, 0, 0, 1, 2}.
			var19 = new byte[]{-61, 4, (byte)(255 & var20 >> 24), (byte)(255 & var20 >> 16),
					(byte)(255 & var20 >> 8), (byte)(255 & var20 >> 0)};
		}
		byte[] var18 = concatBytes(new byte[][]{this.encodeTag((short)285, true, false),
				this.encodeElement((short)58, this.encodeString(toWvName(var1.toLowerCase()))),
				this.encodeTag((short)10, true, false), this.encodeClientVersion(), END, var15,
				var19 != null ? this.encodeElement((short)306, var19) : null,
				this.encodeElement((short)304, this.encodeString(var3)), END});
		byte[] var13 = null;
		byte[] var14 = this.encodeUtf8Buffered("xmlns");
		if (NetworkConfig.isYahooSelected()) {
			var13 = concatBytes(new byte[][]{null, null, null, null});
		}

		if (NetworkConfig.isAimSelected()) {
			byte[] var24 = null;
			byte[] var25 = null;
			if (!ChatTextUtil.isEmpty(var8)) {
				var24 = this.encodeNamedValue("ContactListMaxSize", var8);
			}

			if (!ChatTextUtil.isEmpty(var9)) {
				var25 = this.encodeNamedValue("Invisible", var9);
			}

			var13 = concatBytes(new byte[][]{null, var24, var25, null, null});
		}

		byte[] var26 = null;
		// The extension block is added only when the provider-specific parts produced bytes. The
		// "xmlns" string is placed in the string table even when the block is not used.
		if (var13 != null && var13.length > 0) {
			var26 = concatBytes(new byte[][]{this.encodeTag((short)2311, true, true),
					{4}, var14, this.encodeString(clientIdentity()), END, var13, END});
		}

		// After this request, firstPayload uses SESSION_MARK instead of sending the client name.
		this.loggedIn = true;
		return this.wrapWithHeader(true, this.host, var18, var26);
	}

	public final byte[] buildBatchRequest(Vector var1) {
		byte[] var2 = null;
		byte[] var3 = null;
		byte[] var4 = null;
		if (var1 != null) {
			for(int var6 = 0; var6 < var1.size(); ++var6) {
				String[] var7 = (String[])((String[])var1.elementAt(var6));
				if (!"SupportedAIMExpression".equals(var7[0]) && !"MediaPrivacy".equals(var7[0])) {
					"SupportAutoWake".equals(var7[0]);
				}
			}
		}

		int var9 = 0;
		if ((var9 = NetworkConfig.getIntSetting((short)121)) > 0) {
			int[] var11 = new int[5];
			int var10 = 0;
			int var12 = 0;

			// each set bit selects one capability code
			int var13;
			// Bits 0 to 4 of the config value select CAPABILITY_CODES in order. Example: 5 (0b101)
			// selects 68 and 69. Higher bits are ignored.
			for(var13 = 1; var10 < 5; ++var10) {
				if (0 != (var9 & var13)) {
					var11[var12] = CAPABILITY_CODES[var10];
					++var12;
				}

				var13 <<= 1;
			}

			byte[][] var14 = new byte[var12][];

			for(var10 = 0; var10 < var12; ++var10) {
				byte[][] var15 = new byte[4][];
				var15[0] = this.encodeTag((short)784, true, false);
				var15[1] = new byte[]{-128};
				var15[2] = encodeVarint(var11[var10]);
				var15[3] = END;
				var14[var10] = concatBytes(var15);
			}

			var4 = concatBytes(var14);
		} else {
			var4 = new byte[0];
		}

		var3 = concatBytes(new byte[][]{this.encodeElement((short)1295,
				this.encodeString("MOBILE_PHONE")), this.encodeElement((short)779, this.encodeString("P")), this.encodeElement((short)775,
				this.encodeString("text/plain")), this.encodeElement((short)774, this.encodeString("61440")), this.encodeElement((short)783,
				this.encodeString("HTTP")), this.encodeElement((short)780, this.encodeString("5")), this.encodeElement((short)781,
				this.encodeString("98304")), var4});
		var2 = concatBytes(new byte[][]{this.encodeTag((short)268, true, false),
				this.encodeTag((short)10, true, false), this.encodeClientVersion(), END, this.encodeElement
				((short)266, var3), END});
		byte[] var16 = null;
		byte[] var17 = null;
		byte[] var18 = this.encodeUtf8Buffered("xmlns");
		if (NetworkConfig.isAimSelected()) {
			var17 = concatBytes(new byte[][]{null, null, null});
		}

		if (var17 != null && var17.length > 0) {
			var16 = concatBytes(new byte[][]{this.encodeTag((short)2311, true, true),
					{4}, var18, this.encodeString(clientIdentity()), END, var17, END});
		}

		return this.wrapWithHeader(true, this.host, var2, var16);
	}

	public final byte[] buildSyncRequest() {
		byte[] var2 = concatBytes(new byte[][]{this.encodeTag((short)529, false, false), this.encodeTag((short)559, false, false),
				this.encodeTag((short)547, false, false), this.encodeTag((short)543, false, false)});
		byte[] var1 = concatBytes(new byte[][]{this.encodeTag
				((short)302, true, false), this.encodeTag((short)10, true, false), this.encodeClientVersion(),
				END, this.encodeTag((short)273, true, false), this.encodeElement((short)572,
				var2), END, this.encodeElement((short)262,
				this.encodeBoolean(true)), END});
		return this.wrapPayload(var1);
	}

	public final byte[] buildFetchRequest(String var1) {
		byte[] var3 = var1.length() > 0 ? concatBytes(new byte[][]{this.encodeTag
				((short)283, true, false), this.encodeElement((short)306, this.encodeString(var1)), END}) : this.encodeTag((short)283, false, false);
		return this.wrapPayload(var3);
	}

	public final byte[] buildFlagRequest(String var1, boolean var2) {
		byte[] var3 = concatBytes(new byte[][]{this.encodeTag((short)1050, true, false),
				this.encodeElement((short)58, this.encodeString(var1)), this.encodeElement((short)5, this.encodeBoolean(var2)), END});
		return this.wrapPayload(var3);
	}

	public final byte[] buildDeleteRequest() {
		return this.wrapPayload(this.encodeTag((short)1040, false, false));
	}

	public final byte[] buildToggleRequest(boolean var1) {
		return this.wrapPayload(this.encodeTag((short)287, false, false));
	}

	public final byte[] buildReplaceRequest(String var1) {
		return this.wrapPayload(this.encodeTag((short)290, false, false));
	}

	public final byte[] buildPostRequest(String var1, String var2, String var3, boolean var4) {
		byte[] var5 = new byte[0];
		if (var1 != null) {
			var5 = this.encodeElement((short)43, concatBytes(new byte[][]{this.encodeElement
					((short)8, this.encodeString(var3)), this.encodeElement((short)22,
					this.encodeString(var1))}));
		}

		byte[] var6 = concatBytes(new byte[][]{this.encodeTag((short)282, true, false),
				this.encodeElement((short)276, this.encodeString(var2)),
				this.encodeElement((short)5, this.encodeBoolean(var4)), var5, END});
		return this.wrapWithHeader(true, this.host, var6);
	}

	public final byte[] buildRegisterRequest(String var1, String var2, String var3, String[] var4, String var5) {
		byte[][] var6 = new byte[var4.length][];

		for(int var7 = 0; var7 < var6.length; ++var7) {
			var6[var7] = this.encodeElement((short)57, this.encodeElement((short)58,
					this.encodeString(var4[var7])));
		}

		byte[] var8;
		if (var2 != null) {
			var8 = concatBytes(new byte[][]{this.encodeTag((short)278, true, false),
					this.encodeElement((short)276, this.encodeString(this.host)), this.encodeElement((short)280,
					this.encodeString(var1)), this.encodeElement((short)39, concatBytes(var6)),
					this.encodeElement((short)22, this.encodeString(var2)), this.encodeElement((short)277,
					this.encodeString(var3)), this.encodeElement((short)43, concatBytes(new byte[][]{this.encodeElement
					((short)8, this.encodeString(var5)), this.encodeElement((short)22,
					this.encodeString(var2))})), this.encodeElement((short)60,
					encodeInt(600)), END});
		} else {
			var8 = concatBytes(new byte[][]{this.encodeTag((short)278, true, false),
					this.encodeElement((short)276, this.encodeString(this.host)), this.encodeElement((short)280,
					this.encodeString(var1)), this.encodeElement((short)39, concatBytes(var6)),
					this.encodeElement((short)277, this.encodeString(var3)), this.encodeElement((short)60,
					encodeInt(600)), END});
		}

		return this.wrapPayload(var8);
	}

	public final byte[] buildSendRequest(String var1, String var2, String[] var3) {
		byte[][] var4 = new byte[var3.length][];

		for(int var5 = 0; var5 < var4.length; ++var5) {
			var4[var5] = this.encodeElement((short)57, this.encodeElement((short)58,
					this.encodeString(var3[var5])));
		}

		byte[] var6 = concatBytes(new byte[][]{this.encodeTag((short)263, true, false),
				this.encodeElement((short)276, this.encodeString(var1)), this.encodeElement((short)39,
				concatBytes(var4)), this.encodeElement((short)277, this.encodeString(var2)), END});
		return this.wrapPayload(var6);
	}

	public final byte[] encodeKey(String var1) {
		byte[] var2 = concatBytes(new byte[][]{this.encodeTag
				((short)49, true, false), this.encodeTag((short)42, true, false),
				this.encodeElement((short)11, encodeInt(200)), this.encodeElement((short)18,
				this.encodeString("OK")), END, END});
		return this.wrapWithHeader(false, this.host, var2);
	}

	public final byte[] buildAddRequest2(String var1, String var2, String var3, String var4, Vector var5) {
		String var6 = null;
		if (var5 != null) {
			for(int var8 = 0; var8 < var5.size(); ++var8) {
				String[] var9 = (String[])((String[])var5.elementAt(var8));
				if (NetworkConfig.isAimSelected()) {
					if ("OldName".equals(var9[0])) {
						var6 = var9[1];
					} else if ("NewName".equals(var9[0])) {
					}
				}
			}
		}

		// Adds the "wv:" prefix unless it is already there. A non-empty "OldName" from var5 then
		// replaces the result entirely.
		var2 = !var2.startsWith("wv:") ? "wv:" + var2 : var2;
		var2 = !ChatTextUtil.isEmpty(var6) ? var6 : var2;
		byte[] var14;
		byte[] var16;
		if (isBlank(var1)) {
			var14 = concatBytes(new byte[][]{this.encodeTag
					((short)1046, true, false), this.encodeElement((short)12, this.encodeString(var2)),
					END});
		} else {
			byte var17 = 0;
			// AddNickList maps to tag 7 and RemoveNickList to 41. Any other value keeps 0. The
			// nick element from var3 is sent only when adding.
			if (var1.equals("AddNickList")) {
				var17 = 7;
			} else if (var1.equals("RemoveNickList")) {
				var17 = 41;
			}

			var16 = null;
			if (var17 == 7 && !isBlank(var3)) {
				var16 = this.encodeElement((short)32,
						concatBytes(new byte[][]{this.encodeElement((short)30,
								this.encodeString(var3)), this.encodeElement((short)58,
								this.encodeString(var4))}));
			} else {
				var16 = this.encodeElement((short)58, this.encodeString(var4));
			}

			var14 = concatBytes(new byte[][]{this.encodeTag((short)1046, true, false),
					this.encodeElement((short)12, this.encodeString(var2)), this.encodeTag(var17, true, false),
					var16, END, END});
		}

		return this.wrapWithHeader(true, this.host, var14, null);
	}

	public final byte[] buildQueryRequest(String var1) {
		byte[] var2 = concatBytes(new byte[][]{this.encodeTag((short)1032,
				true, false), this.encodeElement((short)12, this.encodeString(var1)), END});
		return this.wrapPayload(var2);
	}

	public final byte[] buildInfoRequest(String var1) {
		byte[] var2 = concatBytes(new byte[][]{this.encodeTag((short)1037,
				true, false), this.encodeElement((short)12, this.encodeString(var1)), END});
		return this.wrapPayload(var2);
	}

	public final byte[] buildCreateRequest(String var1, String var2, String var3, String var4, boolean var5,
										   boolean var6, boolean var7) {
		Vector var8 = new Vector();
		byte[] var9 = concatBytes(new byte[][]{this.encodeTag
				((short)1323, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
				this.encodeElement((short)36, this.encodeString(var4)), END});
		var8.addElement(var9);
		if (!isBlank(var1)) {
			byte[] var10 = concatBytes(new byte[][]{this.encodeTag
					((short)1313, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)36, this.encodeString(var1)), END});
			var8.addElement(var10);
		}

		if (var5) {
			byte[] var11 = concatBytes(new byte[][]{this.encodeTag
					((short)1293, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)1295, encodeByteTag((byte)111)), END});
			var8.addElement(var11);
		}

		if (!isBlank(var2)) {
			byte[] var12 = concatBytes(new byte[][]{this.encodeTag
					((short)1326, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)36, this.encodeString(var2)), END});
			var8.addElement(var12);
		}

		if (!isBlank(var3)) {
			byte[] var13 = concatBytes(new byte[][]{this.encodeTag
					((short)1288, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)36, this.encodeString(var3)), END});
			var8.addElement(var13);
		}

		byte[][] var14 = new byte[var8.size()][];

		for(int var15 = 0; var15 < var8.size(); ++var15) {
			var14[var15] = (byte[])((byte[])var8.elementAt(var15));
		}

		byte[] var16 = concatBytes(new byte[][]{this.encodeTag
				((short)1052, true, false), this.encodeTag((short)35, true, true),
				this.encodeVersionTag(), concatBytes(var14), END, END});
		return this.wrapPayload(var16);
	}

	public final byte[] buildRegisterRequest2(String var1, String var2, String var3, String var4, String var5) {
		int var6 = 0;
		int var7 = 0;
		// A value containing "/" uses the 21/22 element pair, otherwise 57/58.
		if (var2.indexOf("/") != -1) {
			var6 = 21;
			var7 = 22;
		} else {
			var6 = 57;
			var7 = 58;
		}

		byte[] var8 = null;
		if (var4.equals("text/plain")) {
			var8 = encodeByteTag((byte)40);
		} else if (var4.startsWith("image/")) {
			int var10 = var4.indexOf("image/") + "image/".length();
			var8 = concatBytes(new byte[][]{encodeByteTag((byte)16), this.encodeString(var4.substring(var10))});
		} else {
			var8 = this.encodeString(var4);
		}

		byte[] var11;
		// A null encoding uses token 22, and "BASE64" in any case uses token 7.
		if (var5 == null) {
			var11 = encodeByteTag((byte)22);
		} else if (var5.toUpperCase().equals("BASE64")) {
			var11 = encodeByteTag((byte)7);
		} else {
			var11 = this.encodeString(var5);
		}

		byte[] var9 = END;
		byte[] var12 = concatBytes(new byte[][]{this.encodeTag((short)1559, true, false),
				this.encodeElement((short)1544, this.encodeBoolean(false)), this.encodeTag((short)1555,
				true, false), concatBytes(new byte[][]{this.encodeElement
				((short)16, var8), this.encodeElement((short)14, var11), this.encodeElement
				((short)15, encodeInt(this.encodeString(var3).length - 2)),
				this.encodeElement((short)39, this.encodeElement((short)var6,
						this.encodeElement((short)var7, this.encodeString(var2)))),
				this.encodeElement((short)44, this.encodeElement((short)57, this.encodeElement
						((short)58, this.encodeString(var1)))), this.encodeElement((short)60,
						encodeInt(600))}), var9, this.encodeElement((short)13,
				this.encodeString(var3)), var9});
		return this.wrapPayload(var12);
	}

	public final byte[] buildMergeRequest(String var1, String[] var2) {
		byte[] var3 = null;
		if (NetworkConfig.isYahooSelected()) {
			var3 = concatBytes(new byte[][]{this.encodeTag((short)1313, false, false),
					this.encodeTag((short)1293, false, false), this.encodeTag((short)1326,
					false, false), this.encodeTag((short)1288, false, false),
					this.encodeTag((short)1323, false, false)});
		}

		return this.wrapRequest(var1, true, var2, var3, null);
	}

	public final byte[] buildMergeRequest(String var1, String[] var2, Vector var3) {
		byte[] var4 = null;
		if (NetworkConfig.isYahooSelected()) {
			var4 = concatBytes(new byte[][]{this.encodeTag((short)1313, false, false),
					this.encodeTag((short)1293, false, false), this.encodeTag((short)1326,
					false, false), this.encodeTag((short)1288, false, false),
					this.encodeTag((short)1323, false, false)});
		}

		return this.wrapRequest(var1, false, var2, var4, var3);
	}

	private final byte[] wrapRequest(String var1, boolean var2, String[] var3, byte[] var4, Vector var5) {
		if (var5 != null && !var2) {
			for(int var8 = 0; var8 < var5.size(); ++var8) {
				String[] var9 = (String[])((String[])var5.elementAt(var8));
				"GetBartInfo".equals(var9[0]);
			}
		}

		// Page 4 is set while the contact identifiers are encoded, and the page is reset to 0
		// before the outer tag, so encodeTag emits an explicit switch for it.
		this.codePage = 4;
		byte[] var10 = null;
		if (isBlank(var1)) {
			if (var3 != null) {
				byte[][] var6 = new byte[var3.length][];

				for(int var11 = 0; var11 < var3.length; ++var11) {
					var6[var11] = this.encodeElement((short)12, this.encodeString(toWvName(var3[var11])));
				}

				var10 = concatBytes(var6);
			} else {
				var10 = new byte[0];
			}
		} else {
			var10 = concatBytes(new byte[][]{this.encodeTag
					((short)57, true, false), this.encodeElement((short)58, this.encodeString
					(toWvName(var1.toLowerCase()))), END});
		}

		// var2 chooses between the two operation tags: 1053 when true, 1042 otherwise.
		int var13 = var2 ? 1053 : 1042;
		byte[] var14 = new byte[0];
		this.codePage = 0;
		byte[] var12 = concatBytes(new byte[][]{this.encodeTag
				((short)var13, true, false), var10, this.encodeTag((short)35, true, true),
				this.encodeVersionTag(), var4, END, var14, END});
		return this.wrapWithHeader(true, this.host, var12, null);
	}

	public final byte[] buildBatchRequest2(String var1, String[] var2) {
		this.codePage = 4;
		byte[] var3 = null;
		if (isBlank(var1)) {
			if (var2 != null) {
				byte[][] var4 = new byte[var2.length][];

				for(int var6 = 0; var6 < var2.length; ++var6) {
					var4[var6] = this.encodeElement((short)12, this.encodeString(toWvName(var2[var6])));
				}

				var3 = concatBytes(var4);
			} else {
				var3 = new byte[0];
			}
		} else {
			var3 = concatBytes(new byte[][]{this.encodeTag
					((short)57, true, false), this.encodeElement((short)58, this.encodeString
					(toWvName(var1.toLowerCase()))), END});
		}

		this.codePage = 0;
		byte[] var7 = concatBytes(new byte[][]{this.encodeTag
				((short)1048, true, false), var3, END});
		return this.wrapPayload(var7);
	}

	public final byte[] buildPairRequest(String var1, String var2) {
		byte[] var3 = concatBytes(new byte[][]{this.encodeTag
				((short)1554, true, false), this.encodeElement((short)27, this.encodeString(var2)), END});
		return this.wrapWithHeader(false, var1, var3);
	}

	public final byte[] buildStatusRequest() {
		return this.wrapPayload(this.encodeTag((short)1547, false, false));
	}

	public final byte[] buildOptionRequest(boolean var1, boolean var2, String var3) {
		// var2 chooses between element 6 and element 40 to wrap the name.
		byte[] var4 = concatBytes(new byte[][]{this.encodeTag
				((short)1542, true, false), this.encodeTag((short)1541, true, false),
				this.encodeElement((short)24, this.encodeBoolean(var1)), this.encodeElement(var2
						? (short)6
						: (short)40, this.encodeElement((short)58, this.encodeString(var3))), END, END});
		return this.wrapPayload(var4);
	}

	public final byte[] buildRangeRequest(String var1, String var2, int var3, String var4, int var5) {
		return null;
	}

	public final byte[] buildLookupRequest(String var1) {
		return null;
	}

	private static final boolean isBlank(String var0) {
		return var0 == null || var0.length() == 0;
	}

	private final byte[] encodeClientVersion() {
		return this.encodeElement((short)55, this.encodeString
				(NetworkConfig.getStringSetting((short)132)));
	}

	/**
	 * The raw byte 6 is written as-is, without going through encodeTag, so codePage is left
	 * unchanged.
	 */
	private final byte[] encodeVersionTag() {
		return concatBytes(new byte[][]{{6}, this.encodeString
				("1.1"), END});
	}

	/**
	 * Adds "wv:" unless the name already starts with it.
	 */
	private static final String toWvName(String var0) {
		return var0.startsWith("wv:") ? var0 : "wv:" + var0;
	}

	private byte[] wrapPayload(byte[] var1) {
		return this.wrapWithHeader(true, this.host, var1);
	}

	/**
	 * Builds the document head. If strings were collected, the prefix, varint length, table and
	 * suffix replace DEFAULT_HEADER, and the table is cleared so the next message starts empty.
	 * Then comes the session marker: after login, SESSION_MARK is sent; before it,
	 * NEW_SESSION_MARK plus the client name.
	 */
	final byte[] firstPayload(byte[][] var1) {
		byte[] var3;
		if (this.stringTable != null) {
			// pending string table: its length as a varint, then the collected strings
			byte[] var4 = encodeVarint(this.stringTableLength);
			byte[] var5 = new byte[this.stringTableLength + var4.length];
			System.arraycopy(var4, 0, var5, 0, var4.length);
			System.arraycopy(this.stringTable, 0, var5, var4.length, this.stringTableLength);
			this.stringTable = null;
			this.stringTableLength = 0;
			var3 = new byte[HEADER_PREFIX.length + var5.length + HEADER_SUFFIX.length];
			System.arraycopy(HEADER_PREFIX, 0, var3, 0, HEADER_PREFIX.length);
			System.arraycopy(var5, 0, var3, HEADER_PREFIX.length, var5.length);
			System.arraycopy(HEADER_SUFFIX, 0, var3, HEADER_PREFIX.length + var5.length, HEADER_SUFFIX.length);
		} else {
			var3 = DEFAULT_HEADER;
		}

		byte[] var6;
		if (this.loggedIn) {
			var6 = concatBytes(new byte[][]{var3, SESSION_MARK, PAIR_END, concatBytes(var1), PAIR_END});
		} else {
			var6 = concatBytes(new byte[][]{var3, NEW_SESSION_MARK, CLIENT_TAG, this.encodeString
					(this.clientName), PAIR_END, concatBytes(var1), PAIR_END});
		}

		return var6;
	}

	private static String clientIdentity() {
		return NetworkConfig.isYahooSelected()
				? "yahoo/V1.0"
				: (NetworkConfig.isAimSelected()
				? "aol.com/V1.2"
				: "");
	}

	private byte[] wrapWithHeader(boolean var1, String var2, byte[] var3) {
		return this.wrapWithHeader(var1, var2, var3, null);
	}

	/**
	 * Envelope: message start, the flag byte chosen by var1, the host string, the version block,
	 * the body, END, the optional extra block (null becomes empty), then END.
	 */
	private byte[] wrapWithHeader(boolean var1, String var2, byte[] var3, byte[] var4) {
		var4 = var4 == null ? new byte[0] : var4;
		byte[] var5 = concatBytes(new byte[][]{MESSAGE_START, var1
				? FLAG_SET
				: FLAG_CLEAR, HOST_TAG, this.encodeString(var2), VERSION_BLOCK, var3, END, var4, END});
		// the next document starts on page 0 at the receiver
		this.codePage = 0;
		return var5;
	}

	// the high byte selects the code page; a page switch is emitted only when it changes
	private byte[] encodeTag(short var1, boolean var2, boolean var3) {
		byte var4 = (byte)(255 & var1 >> 8);
		byte var5 = (byte)(255 & var1 >> 0);
		// Bit 64 marks a tag that has content and needs a closing END. Bit 128 marks a tag that
		// carries attributes.
		var5 = (byte)(var2 ? var5 | 64 : var5);
		var5 = (byte)(var3 ? var5 | 128 : var5);
		byte[] var6;
		if (var4 != this.codePage) {
			this.codePage = var4;
			var6 = new byte[]{0, this.codePage, var5};
		} else {
			var6 = new byte[]{var5};
		}

		return var6;
	}

	private byte[] encodeElement(short var1, byte[] var2) {
		return concatBytes(new byte[][]{this.encodeTag
				((short)var1, true, false), var2, END});
	}

	/**
	 * Inline string: 3, the UTF-8 bytes, then 0.
	 */
	private byte[] encodeString(String var1) {
		try {
			return concatBytes(new byte[][]{STR_START, var1.getBytes("UTF-8"),
					STR_END});
		} catch (UnsupportedEncodingException var3) {
			return null;
		}
	}

	private byte[] encodeNamedValue(String var1, String var2) {
		byte[] var3 = this.encodeUtf8Buffered(var1);
		return concatBytes(new byte[][]{{68}, var3, this.encodeString(var2), END});
	}

	/**
	 * The value 128 followed by the varint 44 or 11 for true or false.
	 */
	private byte[] encodeBoolean(boolean var1) {
		byte[] var2 = new byte[]{(new Integer(128)).byteValue()};
		return var1 ? concatBytes(new byte[][]
				{var2, encodeVarint(44)}) : concatBytes(new byte[][]
				{var2, encodeVarint(11)});
	}

	/**
	 * Opaque integer: -61, the byte count, then the bytes most significant first with leading
	 * zeros dropped. Example: 600 gives {-61, 2, 2, 88}, and 0 gives {-61, 1, 0}. A negative value
	 * stops after its low byte because the loop continues only while the shifted value is
	 * positive.
	 */
	private static byte[] encodeInt(int var0) {
		int var1 = 0;
		byte[] var2 = new byte[4];
		do {
			var2[var1++] = (byte)var0;
		} while ((var0 >>= 8) > 0);

		byte[] var3 = new byte[var1 + 2];
		var3[0] = -61;
		var3[1] = (new Integer(var1)).byteValue();

		for(int var4 = 2; var1 > 0; var3[var4++] = var2[var1]) {
			--var1;
		}

		return var3;
	}

	private static byte[] encodeByteTag(byte var0) {
		return new byte[]{-128, var0};
	}

	/**
	 * Big-endian base-128 varint: every byte except the last has bit 128 set. Example: 300 =
	 * 0b100101100 gives {0x82, 0x2C}. Negative input shifts arithmetically and never reaches 0, so
	 * callers must pass non-negative values.
	 */
	private static byte[] encodeVarint(int var0) {
		byte[] var1 = new byte[5];
		int var2 = 0;

		do {
			var1[var2++] = (byte)(127 & var0);
		} while ((var0 >>= 7) != 0);

		byte[] var3 = new byte[var2];
		int var4 = 0;

		for(; var2 > 1; var3[var4++] = (byte)(128 | var1[var2])) {
			--var2;
		}

		var3[var4] = var1[0];
		return var3;
	}

	/**
	 * Null entries are skipped, so callers can pass null for optional parts. Above 40000 total
	 * bytes a GC is requested before allocating the result.
	 */
	private static byte[] concatBytes(byte[][] var0) {
		byte[] var3 = null;
		int var1 = 0;

		int var2;
		for(var2 = 0; var2 < var0.length; ++var2) {
			var3 = var0[var2];
			if (var3 != null) {
				var1 += var3.length;
			}
		}

		if (var1 > 40000) {
			System.gc();
		}

		byte[] var4 = new byte[var1];
		var1 = 0;

		for(var2 = 0; var2 < var0.length; ++var2) {
			var3 = var0[var2];
			if (var3 != null) {
				for(int var5 = 0; var5 < var3.length; ++var5) {
					var4[var1] = var3[var5];
					++var1;
				}
			}
		}

		return var4;
	}

	// appends the string to the string table and returns its offset as a varint
	private byte[] encodeUtf8Buffered(String var1) {
		try {
			if (this.stringTable == null) {
				this.stringTable = new byte[256];
			}

			byte[] var2 = concatBytes(new byte[][]{var1.getBytes("UTF-8"),
					STR_END});
			// If the remaining space is too small, copy the used bytes and grow the table.
			// Example: used 250 of 256, adding 10 bytes gives a new size of 250+10+256 = 516.
			if (this.stringTable.length - this.stringTableLength < var2.length) {
				byte[] var3 = new byte[this.stringTableLength];
				System.arraycopy(this.stringTable, 0, var3, 0, this.stringTableLength);
				this.stringTable = new byte[this.stringTableLength + var2.length + 256];
				System.arraycopy(var3, 0, this.stringTable, 0, this.stringTableLength);
			}

			System.arraycopy(var2, 0, this.stringTable, this.stringTableLength, var2.length);
			int var5 = this.stringTableLength;
			this.stringTableLength += var2.length;
			return encodeVarint(var5);
		} catch (UnsupportedEncodingException var4) {
			return null;
		}
	}

}
