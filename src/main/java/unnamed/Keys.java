/*
 * Collects numeric codes as static short fields, each holding the number in its own name. Callers
 * pass a named field instead of a bare number to the lookups that take such codes.
 * Account.setLangKey, for one, passes code1293 with the account to ChatController.getKeyAt to find
 * a settings key. The fields are static but not final, so each exists once for the whole program,
 * and any assignment to one is seen by every later reader.
 */
package unnamed;

/**
 * Short codes used as keys for localized text lookups.
 */
public final class Keys extends KeyTable {

    /**
     * Every field here is declared the same way: a public static short whose starting value equals
     * the digits of its name, cast from an int literal. All values lie well below 32767, so the
     * cast leaves them unchanged. Because no field is final, none is a constant expression, so
     * none can be used as a case label in a switch.
     */
    public static short code1272 = (short)1272;
    
    public static short code1273 = (short)1273;
    
    public static short code1274 = (short)1274;
    
    public static short code1276 = (short)1276;
    
    public static short code1277 = (short)1277;
    
    public static short code1278 = (short)1278;

    public static short code1280 = (short)1280;
    
    public static short code1281 = (short)1281;
    
    public static short code1282 = (short)1282;
    
    public static short code1283 = (short)1283;
    
    public static short code1284 = (short)1284;
    
    public static short code1285 = (short)1285;
    
    public static short code1286 = (short)1286;
    
    public static short code1287 = (short)1287;
    
    public static short code1288 = (short)1288;
    
    public static short code1289 = (short)1289;
    
    public static short code1291 = (short)1291;
    
    public static short code1292 = (short)1292;
    
    /**
     * Read by Account.setLangKey, which passes it with the account to ChatController.getKeyAt. If
     * the returned key resolves through MiscUtil.lookupStringId to a resource id, the account's
     * resolved language key text is stored under that id; otherwise nothing is written.
     */
    public static short code1293 = (short)1293;
    
    public static short code1294 = (short)1294;
    
    public static short code1295 = (short)1295;
    
    public static short code1296 = (short)1296;
    
    public static short code1297 = (short)1297;
    
    public static short code1298 = (short)1298;

    public static short code1300 = (short)1300;
    
    public static short code1301 = (short)1301;
    
    public static short code1302 = (short)1302;
    
    public static short code1303 = (short)1303;
    
    public static short code1304 = (short)1304;

    public static short code1312 = (short)1312;
    
    public static short code1313 = (short)1313;
    
    public static short code1314 = (short)1314;
    
    public static short code1315 = (short)1315;
    
    public static short code1316 = (short)1316;
    
    public static short code1317 = (short)1317;
    
    public static short code1318 = (short)1318;
    
    public static short code1320 = (short)1320;
    
    public static short code1322 = (short)1322;
    
    public static short code1323 = (short)1323;
    
    public static short code1326 = (short)1326;
    
    public static short code1327 = (short)1327;
    
    public static short code1328 = (short)1328;
    
    public static short code1329 = (short)1329;
    
    public static short code1330 = (short)1330;
    
    public static short code1331 = (short)1331;
    
    public static short code1332 = (short)1332;
    
    public static short code1333 = (short)1333;
    
    public static short code1334 = (short)1334;
    
    public static short code1335 = (short)1335;
    
    public static short code1336 = (short)1336;
    
    public static short code1337 = (short)1337;
    
    public static short code1338 = (short)1338;
    
    public static short code1341 = (short)1341;
    
    public static short code1342 = (short)1342;
    
    public static short code1343 = (short)1343;
    
    public static short code1344 = (short)1344;
    
    public static short code1345 = (short)1345;
    
    public static short code1347 = (short)1347;
    
    public static short code1348 = (short)1348;
    
    public static short code1349 = (short)1349;
    
    public static short code1350 = (short)1350;
    
    public static short code1352 = (short)1352;
    
    public static short code1353 = (short)1353;
    
    public static short code1354 = (short)1354;
    
    public static short code1355 = (short)1355;
    
    public static short code1356 = (short)1356;
    
    public static short code1357 = (short)1357;
    
    public static short code1358 = (short)1358;
    
    public static short code1359 = (short)1359;
    
    public static short code1360 = (short)1360;
    
    public static short code1361 = (short)1361;
    
    public static short code1363 = (short)1363;
    
    public static short code1364 = (short)1364;
    
    public static short code1365 = (short)1365;
    
    public static short code1366 = (short)1366;
    
    public static short code1367 = (short)1367;
    
    public static short code1368 = (short)1368;
    
    public static short code1371 = (short)1371;
    
    public static short code1372 = (short)1372;
    
    public static short code1376 = (short)1376;

    /**
     * Unlike the other codes, which all lie between 1272 and 1376, this one is far lower, but it
     * follows the same rule of holding the number in its name.
     */
    public static short code106 = (short)106;
    
    /** Same value as code1272. */
    public static short code1272Alias = (short)1272;

}
