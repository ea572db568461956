/*
 * Holds two kinds of static data: int constants used as positions, and int arrays of ids that
 * those positions may be used to read. Nothing in the class ties a given INDEX constant to a given
 * ATTRS array, so a caller pairs them, and an index only has meaning against the array it is used
 * with. The arrays are built once, in the static initializer, when the class is first initialized.
 * There are no methods, so callers read the fields directly. Each array lists its ids in strictly
 * ascending order, and many ids recur across arrays at different positions.
 */
package r4;

/** Styleable attribute id arrays and the attribute indices into them. */
public final class StyleableAttrs {
  /**
   * Every INDEX field is a compile-time constant, so javac copies its value into each class that
   * reads it; a changed value here reaches already compiled callers only after they are rebuilt as
   * well. Values repeat freely: INDEX_A, INDEX_B2, INDEX_C3 and INDEX_K0 are all 0, so an equal
   * number does not show that two constants address the same slot of the same array.
   */
  public static final int INDEX_A = 0;
  /**
   * The 0-suffixed uppercase run INDEX_A0 to INDEX_I0 covers 32 to 41 but has no member equal to
   * 38, because INDEX_F0 is 37 and INDEX_G0 is 39. Together with INDEX_a0 to INDEX_z0, which take
   * 6 to 31, these values climb one by one from 6 to 41 except at that one gap.
   */
  public static final int INDEX_A0 = 32;
  public static final int INDEX_A1 = 2;
  /**
   * INDEX_A4, INDEX_B4, INDEX_C4 and INDEX_D4 are 9, 10, 12 and 14, so they do not step by one
   * like most runs here; INDEX_Q4, INDEX_R4, INDEX_T4 and INDEX_V4 hold the same four values.
   */
  public static final int INDEX_A4 = 9;
  /**
   * The 5-suffixed constants form one long run: INDEX_a5 to INDEX_z5 take 19 to 44, INDEX_A5 to
   * INDEX_J5 continue at 45 to 54, INDEX_K5 jumps to 57, and INDEX_L5 to INDEX_R5 end at 64, so no
   * member of that run is 55 or 56. At 64, INDEX_R5 holds the largest value in the class and is in
   * bounds only for an array of at least 65 ids, such as ATTRS_G4 or ATTRS_u.
   */
  public static final int INDEX_A5 = 45;
  public static final int INDEX_B = 1;
  public static final int INDEX_B0 = 33;
  /**
   * INDEX_B2 to INDEX_K2 count 0 to 9 in order. INDEX_a2 to INDEX_k2 count 6 to 16, and INDEX_l2
   * and INDEX_m2 then jump to 19 and 20, so no 2-suffixed constant holds 17 or 18.
   */
  public static final int INDEX_B2 = 0;
  public static final int INDEX_B4 = 10;
  public static final int INDEX_B5 = 46;
  /**
   * Constants named by one uppercase letter, INDEX_A to INDEX_Q, rise by one from 0 to 16 in
   * declaration order. INDEX_U to INDEX_Z start over at 0 and stop at 5, so INDEX_C and INDEX_W,
   * for example, both hold 2.
   */
  public static final int INDEX_C = 2;
  public static final int INDEX_C0 = 34;
  public static final int INDEX_C2 = 1;
  /**
   * INDEX_C3, INDEX_I3 and INDEX_Z3 are each 0, outside the run that INDEX_L3 starts.
   */
  public static final int INDEX_C3 = 0;
  public static final int INDEX_C4 = 12;
  public static final int INDEX_C5 = 47;
  public static final int INDEX_D = 3;
  public static final int INDEX_D0 = 35;
  public static final int INDEX_D2 = 2;
  public static final int INDEX_D4 = 14;
  public static final int INDEX_D5 = 48;
  public static final int INDEX_E = 4;
  public static final int INDEX_E0 = 36;
  public static final int INDEX_E2 = 3;
  public static final int INDEX_E5 = 49;
  public static final int INDEX_F = 5;
  public static final int INDEX_F0 = 37;
  public static final int INDEX_F2 = 4;
  /**
   * INDEX_F4 and INDEX_H4 are both 0 and stand apart from the run that starts at INDEX_I4 = 1 and
   * ends at INDEX_Z4 = 18.
   */
  public static final int INDEX_F4 = 0;
  public static final int INDEX_F5 = 50;
  public static final int INDEX_G = 6;
  public static final int INDEX_G0 = 39;
  public static final int INDEX_G2 = 5;
  public static final int INDEX_G5 = 51;
  public static final int INDEX_H = 7;
  public static final int INDEX_H0 = 40;
  public static final int INDEX_H2 = 6;
  public static final int INDEX_H4 = 0;
  public static final int INDEX_H5 = 52;
  public static final int INDEX_I = 8;
  public static final int INDEX_I0 = 41;
  public static final int INDEX_I2 = 7;
  public static final int INDEX_I3 = 0;
  public static final int INDEX_I4 = 1;
  public static final int INDEX_I5 = 53;
  public static final int INDEX_J = 9;
  public static final int INDEX_J2 = 8;
  public static final int INDEX_J4 = 2;
  public static final int INDEX_J5 = 54;
  public static final int INDEX_K = 10;
  /**
   * INDEX_K0 to INDEX_Q0 take 0 to 6, and INDEX_a0 begins its run at 6 as well, so INDEX_Q0 and
   * INDEX_a0 share a value. INDEX_T0 and INDEX_U0, and INDEX_W0 to INDEX_Y0, restart at 0 twice
   * more.
   */
  public static final int INDEX_K0 = 0;
  public static final int INDEX_K2 = 9;
  public static final int INDEX_K4 = 3;
  public static final int INDEX_K5 = 57;
  public static final int INDEX_L = 11;
  public static final int INDEX_L0 = 1;
  /**
   * INDEX_L3 to INDEX_U3 climb from 0 to 9, one step per letter.
   */
  public static final int INDEX_L3 = 0;
  public static final int INDEX_L4 = 4;
  public static final int INDEX_L5 = 58;
  public static final int INDEX_M = 12;
  public static final int INDEX_M0 = 2;
  public static final int INDEX_M3 = 1;
  public static final int INDEX_M4 = 5;
  public static final int INDEX_M5 = 59;
  public static final int INDEX_N = 13;
  public static final int INDEX_N0 = 3;
  /**
   * INDEX_N2 and INDEX_O2 are 0 and 1, the same pair as INDEX_R2 and INDEX_S2, INDEX_U2 and
   * INDEX_V2, and INDEX_o2 and INDEX_p2.
   */
  public static final int INDEX_N2 = 0;
  public static final int INDEX_N3 = 2;
  public static final int INDEX_N4 = 6;
  public static final int INDEX_N5 = 60;
  public static final int INDEX_O = 14;
  public static final int INDEX_O0 = 4;
  public static final int INDEX_O2 = 1;
  public static final int INDEX_O3 = 3;
  public static final int INDEX_O4 = 7;
  public static final int INDEX_O5 = 61;
  public static final int INDEX_P = 15;
  public static final int INDEX_P0 = 5;
  public static final int INDEX_P3 = 4;
  public static final int INDEX_P4 = 8;
  public static final int INDEX_P5 = 62;
  public static final int INDEX_Q = 16;
  public static final int INDEX_Q0 = 6;
  public static final int INDEX_Q3 = 5;
  public static final int INDEX_Q4 = 9;
  public static final int INDEX_Q5 = 63;
  public static final int INDEX_R2 = 0;
  public static final int INDEX_R3 = 6;
  public static final int INDEX_R4 = 10;
  public static final int INDEX_R5 = 64;
  /**
   * INDEX_S1 is 0, and INDEX_U1 to INDEX_Z1 cover 0 to 5, so INDEX_A1 and INDEX_W1 both hold 2.
   */
  public static final int INDEX_S1 = 0;
  public static final int INDEX_S2 = 1;
  public static final int INDEX_S3 = 7;
  public static final int INDEX_S4 = 11;
  public static final int INDEX_T0 = 0;
  public static final int INDEX_T3 = 8;
  public static final int INDEX_T4 = 12;
  /**
   * INDEX_T5, INDEX_U5 and INDEX_V5 hold 0, 1 and 2, far below the 19 to 64 span of the other
   * 5-suffixed constants, so a shared suffix does not put constants in one numeric range.
   */
  public static final int INDEX_T5 = 0;
  public static final int INDEX_U = 0;
  public static final int INDEX_U0 = 1;
  public static final int INDEX_U1 = 0;
  public static final int INDEX_U2 = 0;
  public static final int INDEX_U3 = 9;
  public static final int INDEX_U4 = 13;
  public static final int INDEX_U5 = 1;
  public static final int INDEX_V = 1;
  public static final int INDEX_V1 = 1;
  public static final int INDEX_V2 = 1;
  public static final int INDEX_V4 = 14;
  public static final int INDEX_V5 = 2;
  public static final int INDEX_W = 2;
  public static final int INDEX_W0 = 0;
  public static final int INDEX_W1 = 2;
  public static final int INDEX_W4 = 15;
  public static final int INDEX_X = 3;
  public static final int INDEX_X0 = 1;
  public static final int INDEX_X1 = 3;
  public static final int INDEX_X2 = 0;
  public static final int INDEX_X4 = 16;
  public static final int INDEX_Y = 4;
  public static final int INDEX_Y0 = 2;
  public static final int INDEX_Y1 = 4;
  public static final int INDEX_Y2 = 1;
  public static final int INDEX_Y4 = 17;
  public static final int INDEX_Z = 5;
  public static final int INDEX_Z1 = 5;
  public static final int INDEX_Z2 = 2;
  public static final int INDEX_Z3 = 0;
  public static final int INDEX_Z4 = 18;
  public static final int INDEX_a0 = 6;
  public static final int INDEX_a2 = 6;
  /**
   * INDEX_a4 to INDEX_g4 take 1 to 7, and INDEX_r4 to INDEX_z4 take 0 to 8. Both overlap the low
   * end of the I4 run, so INDEX_b4, INDEX_J4 and INDEX_t4 are all 2.
   */
  public static final int INDEX_a4 = 1;
  public static final int INDEX_a5 = 19;
  public static final int INDEX_b0 = 7;
  public static final int INDEX_b2 = 7;
  /**
   * INDEX_b3 to INDEX_d3 and INDEX_g3 to INDEX_i3 are two separate runs, each from 0 to 2.
   */
  public static final int INDEX_b3 = 0;
  public static final int INDEX_b4 = 2;
  public static final int INDEX_b5 = 20;
  public static final int INDEX_c0 = 8;
  public static final int INDEX_c2 = 8;
  public static final int INDEX_c3 = 1;
  public static final int INDEX_c4 = 3;
  public static final int INDEX_c5 = 21;
  public static final int INDEX_d0 = 9;
  public static final int INDEX_d2 = 9;
  public static final int INDEX_d3 = 2;
  public static final int INDEX_d4 = 4;
  public static final int INDEX_d5 = 22;
  public static final int INDEX_e0 = 10;
  public static final int INDEX_e2 = 10;
  public static final int INDEX_e4 = 5;
  public static final int INDEX_e5 = 23;
  public static final int INDEX_f0 = 11;
  public static final int INDEX_f2 = 11;
  public static final int INDEX_f4 = 6;
  public static final int INDEX_f5 = 24;
  public static final int INDEX_g0 = 12;
  public static final int INDEX_g2 = 12;
  public static final int INDEX_g3 = 0;
  public static final int INDEX_g4 = 7;
  public static final int INDEX_g5 = 25;
  public static final int INDEX_h0 = 13;
  public static final int INDEX_h2 = 13;
  public static final int INDEX_h3 = 1;
  public static final int INDEX_h5 = 26;
  public static final int INDEX_i0 = 14;
  public static final int INDEX_i2 = 14;
  public static final int INDEX_i3 = 2;
  public static final int INDEX_i5 = 27;
  public static final int INDEX_j0 = 15;
  public static final int INDEX_j2 = 15;
  public static final int INDEX_j5 = 28;
  public static final int INDEX_k0 = 16;
  public static final int INDEX_k2 = 16;
  public static final int INDEX_k5 = 29;
  public static final int INDEX_l0 = 17;
  public static final int INDEX_l2 = 19;
  public static final int INDEX_l5 = 30;
  public static final int INDEX_m0 = 18;
  public static final int INDEX_m2 = 20;
  public static final int INDEX_m5 = 31;
  /**
   * INDEX_n, INDEX_o and INDEX_p hold 0 to 2, the same values INDEX_o2, INDEX_p2 and INDEX_q2
   * hold.
   */
  public static final int INDEX_n = 0;
  public static final int INDEX_n0 = 19;
  public static final int INDEX_n1 = 0;
  public static final int INDEX_n5 = 32;
  public static final int INDEX_o = 1;
  public static final int INDEX_o0 = 20;
  public static final int INDEX_o1 = 1;
  public static final int INDEX_o2 = 0;
  public static final int INDEX_o5 = 33;
  public static final int INDEX_p = 2;
  public static final int INDEX_p0 = 21;
  public static final int INDEX_p2 = 1;
  public static final int INDEX_p5 = 34;
  public static final int INDEX_q0 = 22;
  public static final int INDEX_q2 = 2;
  public static final int INDEX_q5 = 35;
  public static final int INDEX_r0 = 23;
  /**
   * INDEX_r1, INDEX_t1 and INDEX_y1 each sit at 0, and INDEX_u1 and INDEX_z1 follow them at 1.
   */
  public static final int INDEX_r1 = 0;
  public static final int INDEX_r4 = 0;
  public static final int INDEX_r5 = 36;
  public static final int INDEX_s0 = 24;
  public static final int INDEX_s2 = 1;
  public static final int INDEX_s4 = 1;
  public static final int INDEX_s5 = 37;
  public static final int INDEX_t0 = 25;
  public static final int INDEX_t1 = 0;
  public static final int INDEX_t2 = 2;
  public static final int INDEX_t4 = 2;
  public static final int INDEX_t5 = 38;
  public static final int INDEX_u0 = 26;
  public static final int INDEX_u1 = 1;
  public static final int INDEX_u2 = 3;
  public static final int INDEX_u4 = 3;
  public static final int INDEX_u5 = 39;
  public static final int INDEX_v0 = 27;
  public static final int INDEX_v2 = 4;
  public static final int INDEX_v4 = 4;
  public static final int INDEX_v5 = 40;
  public static final int INDEX_w0 = 28;
  /**
   * INDEX_w2 is 6 although INDEX_v2 is 4, so no constant in the INDEX_s2 run holds 5. INDEX_x2 to
   * INDEX_z2 then go on from 7 to 9.
   */
  public static final int INDEX_w2 = 6;
  public static final int INDEX_w4 = 5;
  public static final int INDEX_w5 = 41;
  public static final int INDEX_x0 = 29;
  public static final int INDEX_x2 = 7;
  public static final int INDEX_x4 = 6;
  public static final int INDEX_x5 = 42;
  public static final int INDEX_y0 = 30;
  public static final int INDEX_y1 = 0;
  public static final int INDEX_y2 = 8;
  public static final int INDEX_y4 = 7;
  public static final int INDEX_y5 = 43;
  public static final int INDEX_z0 = 31;
  public static final int INDEX_z1 = 1;
  public static final int INDEX_z2 = 9;
  public static final int INDEX_z4 = 8;
  public static final int INDEX_z5 = 44;
  /**
   * Each ATTRS field is a blank final with no initializer here. It is assigned exactly once in the
   * static block below, and the compiler enforces that, so a missing or repeated assignment there
   * stops the class from compiling. The final modifier fixes only which array the field refers to.
   */
  public static final int[] ATTRS_a;
  public static final int[] ATTRS_b;
  public static final int[] ATTRS_c;
  public static final int[] ATTRS_d;
  public static final int[] ATTRS_e;
  public static final int[] ATTRS_f;
  public static final int[] ATTRS_g;
  public static final int[] ATTRS_h;
  public static final int[] ATTRS_i;
  public static final int[] ATTRS_j;
  public static final int[] ATTRS_k;
  public static final int[] ATTRS_l;
  public static final int[] ATTRS_m;
  public static final int[] ATTRS_q;
  public static final int[] ATTRS_r;
  public static final int[] ATTRS_s;
  public static final int[] ATTRS_t;
  public static final int[] ATTRS_u;
  public static final int[] ATTRS_v;
  public static final int[] ATTRS_w;
  public static final int[] ATTRS_x;
  public static final int[] ATTRS_y;
  public static final int[] ATTRS_z;
  /**
   * After the single lowercase letters come uppercase and digit-suffixed names, and the static
   * block assigns them in this same order. No assignment reads another field, so the order of the
   * assignments does not affect any value.
   */
  public static final int[] ATTRS_R;
  public static final int[] ATTRS_S;
  public static final int[] ATTRS_T;
  public static final int[] ATTRS_J0;
  public static final int[] ATTRS_R0;
  public static final int[] ATTRS_S0;
  public static final int[] ATTRS_V0;
  public static final int[] ATTRS_Z0;
  public static final int[] ATTRS_a1;
  public static final int[] ATTRS_b1;
  public static final int[] ATTRS_c1;
  public static final int[] ATTRS_d1;
  public static final int[] ATTRS_e1;
  public static final int[] ATTRS_f1;
  public static final int[] ATTRS_g1;
  public static final int[] ATTRS_h1;
  public static final int[] ATTRS_i1;
  public static final int[] ATTRS_j1;
  public static final int[] ATTRS_k1;
  public static final int[] ATTRS_l1;
  public static final int[] ATTRS_m1;
  public static final int[] ATTRS_p1;
  public static final int[] ATTRS_q1;
  public static final int[] ATTRS_s1;
  public static final int[] ATTRS_v1;
  public static final int[] ATTRS_w1;
  public static final int[] ATTRS_x1;
  public static final int[] ATTRS_B1;
  public static final int[] ATTRS_C1;
  public static final int[] ATTRS_D1;
  public static final int[] ATTRS_E1;
  public static final int[] ATTRS_F1;
  public static final int[] ATTRS_G1;
  public static final int[] ATTRS_H1;
  public static final int[] ATTRS_I1;
  public static final int[] ATTRS_J1;
  public static final int[] ATTRS_K1;
  public static final int[] ATTRS_L1;
  public static final int[] ATTRS_M1;
  public static final int[] ATTRS_N1;
  public static final int[] ATTRS_O1;
  public static final int[] ATTRS_P1;
  public static final int[] ATTRS_Q1;
  public static final int[] ATTRS_R1;
  public static final int[] ATTRS_T1;
  public static final int[] ATTRS_n2;
  public static final int[] ATTRS_r2;
  public static final int[] ATTRS_A2;
  public static final int[] ATTRS_L2;
  public static final int[] ATTRS_M2;
  public static final int[] ATTRS_P2;
  public static final int[] ATTRS_Q2;
  public static final int[] ATTRS_T2;
  public static final int[] ATTRS_W2;
  public static final int[] ATTRS_a3;
  public static final int[] ATTRS_e3;
  public static final int[] ATTRS_f3;
  public static final int[] ATTRS_j3;
  public static final int[] ATTRS_k3;
  public static final int[] ATTRS_l3;
  public static final int[] ATTRS_m3;
  public static final int[] ATTRS_n3;
  public static final int[] ATTRS_o3;
  public static final int[] ATTRS_p3;
  public static final int[] ATTRS_q3;
  public static final int[] ATTRS_r3;
  public static final int[] ATTRS_s3;
  public static final int[] ATTRS_t3;
  public static final int[] ATTRS_u3;
  public static final int[] ATTRS_v3;
  public static final int[] ATTRS_w3;
  public static final int[] ATTRS_x3;
  public static final int[] ATTRS_y3;
  public static final int[] ATTRS_z3;
  public static final int[] ATTRS_A3;
  public static final int[] ATTRS_B3;
  public static final int[] ATTRS_D3;
  public static final int[] ATTRS_E3;
  public static final int[] ATTRS_F3;
  public static final int[] ATTRS_G3;
  public static final int[] ATTRS_H3;
  public static final int[] ATTRS_J3;
  public static final int[] ATTRS_K3;
  public static final int[] ATTRS_V3;
  public static final int[] ATTRS_W3;
  public static final int[] ATTRS_X3;
  public static final int[] ATTRS_Y3;
  public static final int[] ATTRS_h4;
  public static final int[] ATTRS_i4;
  public static final int[] ATTRS_j4;
  public static final int[] ATTRS_k4;
  public static final int[] ATTRS_l4;
  public static final int[] ATTRS_m4;
  public static final int[] ATTRS_n4;
  public static final int[] ATTRS_o4;
  public static final int[] ATTRS_p4;
  public static final int[] ATTRS_q4;
  public static final int[] ATTRS_E4;
  public static final int[] ATTRS_G4;
  public static final int[] ATTRS_S5;
  public static final int[] ATTRS_W5;
  public static final int[] ATTRS_X5;
  public static final int[] ATTRS_Y5;
  public static final int[] ATTRS_Z5;
  public static final int[] ATTRS_a6;
  public static final int[] ATTRS_b6;
  public static final int[] ATTRS_c6;
  public static final int[] ATTRS_d6;
  public static final int[] ATTRS_e6;

  static {
    // Holds 29 ids, so its valid indices are 0 to 28. The id 2130968892 sits at index 12 here but
    // at index 3 in ATTRS_k and index 1 in ATTRS_x, so a position found in one array cannot be
    // reused on another that holds the same id.
    ATTRS_a = new int[] {
            2130968635, 2130968642, 2130968643, 2130968803, 2130968804,
            2130968805, 2130968806, 2130968807, 2130968808, 2130968846,
            2130968862, 2130968863, 2130968892, 2130968984, 2130968991,
            2130968997, 2130968998, 2130969002, 2130969018, 2130969039,
            2130969151, 2130969235, 2130969281, 2130969290, 2130969291,
            2130969374, 2130969378, 2130969468, 2130969480};
    // Holds one id, so 0 is its only valid index. The same id is also the first element of
    // ATTRS_i1 and ATTRS_M1.
    ATTRS_b = new int[] {16842931};
    ATTRS_c = new int[] {16843071};
    // Has length 0, so any indexed read throws ArrayIndexOutOfBoundsException, and a loop over it
    // runs no iterations.
    ATTRS_d = new int[] {};
    // Holds six ids. The first two, 2130968635 and 2130968642, are also the first two of ATTRS_a,
    // and the last three occur in ATTRS_a too. The third, 2130968753, does not occur in ATTRS_a,
    // so every index here differs from that id's position there after index 1.
    ATTRS_e = new int[] {2130968635, 2130968642, 2130968753, 2130968984, 2130969378, 2130969480};
    ATTRS_f = new int[] {2130968913, 2130969026};
    ATTRS_g = new int[] {16842994, 2130968694, 2130968695, 2130969140, 2130969141, 2130969231, 2130969335, 2130969337};
    // Has the same six ids in the same order as ATTRS_j4, but each new int[] creates its own
    // array, so the two fields are never the same object and == between them is false.
    ATTRS_h = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    ATTRS_i = new int[] {16842960, 16843161};
    // Its first id, 16843161, is also at index 1 of ATTRS_i and is the only id of ATTRS_k4.
    ATTRS_j = new int[] {16843161, 16843849, 16843850, 16843851};
    // Holds eight ids, three below 2130968576 and five above. The id 2130968892 sits at index 3
    // here, against index 12 in ATTRS_a.
    ATTRS_k = new int[] {16842964, 16843919, 16844096, 2130968892, 2130968914, 2130969130, 2130969131, 2130969366};
    ATTRS_l = new int[] {2130969360, 2130969361, 2130969363, 2130969364};
    ATTRS_m = new int[] {2130969127, 2130969128, 2130969129};
    ATTRS_q = new int[] {16843033, 2130969350, 2130969466, 2130969467};
    ATTRS_r = new int[] {16843074, 2130969462, 2130969463, 2130969464};
    ATTRS_s = new int[] {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    // Holds 21 ids. Its first, 16842804, also opens ATTRS_s, ATTRS_T, ATTRS_a3, ATTRS_S5 and
    // ATTRS_X5.
    ATTRS_t = new int[] {
            16842804, 2130968629, 2130968630, 2130968631, 2130968632,
            2130968633, 2130968876, 2130968877, 2130968878, 2130968879,
            2130968881, 2130968882, 2130968883, 2130968884, 2130968939,
            2130968961, 2130968970, 2130969063, 2130969133, 2130969418,
            2130969446};
    // Holds 125 ids, the longest array here. Every INDEX constant in the class lies between 0 and
    // 64, so each one is within this array's bounds.
    ATTRS_u = new int[] {
            16842839, 16842926, 2130968576, 2130968577, 2130968578,
            2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
            2130968584, 2130968585, 2130968586, 2130968587, 2130968588,
            2130968590, 2130968591, 2130968592, 2130968593, 2130968594,
            2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
            2130968600, 2130968601, 2130968602, 2130968603, 2130968604,
            2130968605, 2130968606, 2130968610, 2130968611, 2130968612,
            2130968613, 2130968614, 2130968628, 2130968670, 2130968687,
            2130968688, 2130968689, 2130968690, 2130968691, 2130968696,
            2130968697, 2130968709, 2130968718, 2130968762, 2130968763,
            2130968764, 2130968765, 2130968766, 2130968767, 2130968768,
            2130968775, 2130968776, 2130968782, 2130968818, 2130968859,
            2130968860, 2130968861, 2130968865, 2130968870, 2130968886,
            2130968887, 2130968889, 2130968890, 2130968891, 2130968997,
            2130969011, 2130969136, 2130969137, 2130969138, 2130969139,
            2130969142, 2130969143, 2130969144, 2130969145, 2130969146,
            2130969147, 2130969148, 2130969149, 2130969150, 2130969259,
            2130969260, 2130969261, 2130969280, 2130969282, 2130969295,
            2130969297, 2130969298, 2130969299, 2130969316, 2130969317,
            2130969318, 2130969319, 2130969347, 2130969348, 2130969385,
            2130969429, 2130969431, 2130969432, 2130969433, 2130969435,
            2130969436, 2130969437, 2130969438, 2130969441, 2130969442,
            2130969482, 2130969483, 2130969484, 2130969485, 2130969514,
            2130969523, 2130969524, 2130969525, 2130969526, 2130969527,
            2130969528, 2130969529, 2130969530, 2130969531, 2130969532};
    // Holds 12 ids, so its valid indices are 0 to 11.
    ATTRS_v = new int[] {
            2130968636, 2130968648, 2130968649, 2130968651, 2130968652,
            2130968653, 2130968999, 2130969000, 2130969189, 2130969241,
            2130969512, 2130969513};
    ATTRS_w = new int[] {
            16843065, 2130968989, 2130969021, 2130969200, 2130969328,
            2130969330, 2130969492, 2130969495, 2130969497};
    ATTRS_x = new int[] {
            2130968646, 2130968892, 2130968927, 2130968928, 2130968929,
            2130968930, 2130968931, 2130968992, 2130969234, 2130969252,
            2130969254, 2130969255};
    ATTRS_y = new int[] {16843072, 2130969034};
    // Holds 18 ids. At indices 12 to 15 it carries exactly the four ids of ATTRS_E1, which sit at
    // 0 to 3 there. Its last two, 2130969322 and 2130969325, are the two ids of ATTRS_T2.
    ATTRS_z = new int[] {
            16843039, 16843840, 2130968646, 2130968660, 2130968661,
            2130968662, 2130968663, 2130968664, 2130968666, 2130968667,
            2130968668, 2130968979, 2130969252, 2130969254, 2130969255,
            2130969258, 2130969322, 2130969325};
    ATTRS_R = new int[] {2130968615};
    // Holds 13 ids. It opens with 16843071, the only id of ATTRS_c, followed by 16843072, the
    // first id of ATTRS_y.
    ATTRS_S = new int[] {
            16843071, 16843072, 2130968700, 2130968701, 2130968702,
            2130968704, 2130968705, 2130968706, 2130968809, 2130968810,
            2130968812, 2130968813, 2130968815};
    // Holds 42 ids, seven of them below 2130968576. It shares its first id with ATTRS_s and
    // ATTRS_t.
    ATTRS_T = new int[] {
            16842804, 16842901, 16842904, 16842923, 16843039,
            16843087, 16843237, 2130968712, 2130968713, 2130968716,
            2130968717, 2130968719, 2130968720, 2130968721, 2130968723,
            2130968724, 2130968725, 2130968726, 2130968727, 2130968728,
            2130968729, 2130968734, 2130968735, 2130968736, 2130968738,
            2130968746, 2130968747, 2130968748, 2130968749, 2130968750,
            2130968751, 2130968752, 2130968905, 2130968990, 2130969003,
            2130969007, 2130969307, 2130969322, 2130969325, 2130969332,
            2130969443, 2130969447};
    // Shares 2130969320 and 2130969339 with ATTRS_n2. They sit at indices 4 and 6 here and at 1
    // and 2 there.
    ATTRS_J0 = new int[] {
            2130968711, 2130968730, 2130968731, 2130968732,
            2130969320, 2130969338, 2130969339};
    ATTRS_R0 = new int[] {2130969022, 2130969024, 2130969025};
    ATTRS_S0 = new int[] {2130968742, 2130968745};
    ATTRS_V0 = new int[] {2130968743, 2130969179, 2130969321};
    // Holds 22 ids, all above 2130968576. Its valid indices are 0 to 21.
    ATTRS_Z0 = new int[] {
            2130968757, 2130968758, 2130968759, 2130968816,
            2130968916, 2130968917, 2130968918, 2130968919,
            2130968920, 2130968921, 2130968922, 2130968923,
            2130968926, 2130968972, 2130969192, 2130969311,
            2130969313, 2130969367, 2130969468, 2130969470,
            2130969471, 2130969481};
    ATTRS_a1 = new int[] {2130969071, 2130969072};
    ATTRS_b1 = new int[] {16843173, 16843551, 2130968616};
    ATTRS_c1 = new int[] {16843015, 2130968692, 2130968698, 2130968699};
    // Holds 109 ids. ATTRS_g1 shares its first 13, then adds 16843189 and 16843190, so 16843551 is
    // at index 13 here but at 15 there. ATTRS_g1 also adds 2130968858 after 2130968799, which
    // widens the shift to three, and it does not hold this array's last id, 2130969515. That gives
    // 109 + 3 - 1 = 111 ids there.
    ATTRS_d1 = new int[] {
            16842948, 16842960, 16842972, 16842996, 16842997,
            16842999, 16843000, 16843001, 16843002, 16843039,
            16843040, 16843071, 16843072, 16843551, 16843552,
            16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843701, 16843702,
            16843770, 16843840, 2130968620, 2130968655,
            2130968656, 2130968657, 2130968708, 2130968799,
            2130968875, 2130968941, 2130968942, 2130968943,
            2130968944, 2130968945, 2130968946, 2130968947,
            2130968948, 2130968949, 2130968950, 2130968951,
            2130968952, 2130968953, 2130968955, 2130968956,
            2130968957, 2130968958, 2130968959, 2130969073,
            2130969074, 2130969075, 2130969076, 2130969077,
            2130969078, 2130969079, 2130969080, 2130969081,
            2130969082, 2130969083, 2130969084, 2130969085,
            2130969086, 2130969087, 2130969088, 2130969089,
            2130969090, 2130969091, 2130969092, 2130969093,
            2130969094, 2130969095, 2130969096, 2130969097,
            2130969098, 2130969099, 2130969100, 2130969101,
            2130969102, 2130969103, 2130969104, 2130969105,
            2130969106, 2130969107, 2130969108, 2130969109,
            2130969110, 2130969111, 2130969112, 2130969113,
            2130969114, 2130969116, 2130969117, 2130969118,
            2130969119, 2130969120, 2130969121, 2130969122,
            2130969123, 2130969225, 2130969226, 2130969267,
            2130969274, 2130969501, 2130969503, 2130969515};
    // Holds 90 ids. It departs from ATTRS_d1 at index 1, where it holds 16842965 instead of
    // 16842960, and it ends with 2130969126, which the arrays near it do not hold.
    ATTRS_e1 = new int[] {
            16842948, 16842965, 16842966, 16842967, 16842968, 16842969,
            16842972, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843840, 2130968655, 2130968656, 2130968657,
            2130968708, 2130968796, 2130968799, 2130968941, 2130968942,
            2130968943, 2130968944, 2130968945, 2130968946, 2130968947,
            2130968948, 2130968949, 2130968950, 2130968951, 2130968952,
            2130968953, 2130968955, 2130968956, 2130968957, 2130968958,
            2130968959, 2130969065, 2130969073, 2130969074, 2130969075,
            2130969076, 2130969077, 2130969078, 2130969079, 2130969080,
            2130969081, 2130969082, 2130969083, 2130969084, 2130969085,
            2130969086, 2130969087, 2130969088, 2130969089, 2130969090,
            2130969091, 2130969092, 2130969093, 2130969094, 2130969095,
            2130969096, 2130969097, 2130969098, 2130969099, 2130969100,
            2130969101, 2130969102, 2130969103, 2130969104, 2130969105,
            2130969106, 2130969107, 2130969108, 2130969109, 2130969110,
            2130969111, 2130969112, 2130969113, 2130969114, 2130969116,
            2130969117, 2130969118, 2130969119, 2130969120, 2130969121,
            2130969122, 2130969123, 2130969126};
    ATTRS_f1 = new int[] {2130968801, 2130969278};
    // Holds 111 ids, the 109 of ATTRS_d1 shifted as described there. An index computed against one
    // of the two lands on a different id in the other.
    ATTRS_g1 = new int[] {
            16842948, 16842960, 16842972, 16842996, 16842997,
            16842999, 16843000, 16843001, 16843002, 16843039,
            16843040, 16843071, 16843072, 16843189, 16843190,
            16843551, 16843552, 16843553, 16843554, 16843555,
            16843556, 16843557, 16843558, 16843559, 16843560,
            16843701, 16843702, 16843770, 16843840, 2130968620,
            2130968655, 2130968656, 2130968657, 2130968708,
            2130968799, 2130968858, 2130968875, 2130968941,
            2130968942, 2130968943, 2130968944, 2130968945,
            2130968946, 2130968947, 2130968948, 2130968949,
            2130968950, 2130968951, 2130968952, 2130968953,
            2130968955, 2130968956, 2130968957, 2130968958,
            2130968959, 2130969073, 2130969074, 2130969075,
            2130969076, 2130969077, 2130969078, 2130969079,
            2130969080, 2130969081, 2130969082, 2130969083,
            2130969084, 2130969085, 2130969086, 2130969087,
            2130969088, 2130969089, 2130969090, 2130969091,
            2130969092, 2130969093, 2130969094, 2130969095,
            2130969096, 2130969097, 2130969098, 2130969099,
            2130969100, 2130969101, 2130969102, 2130969103,
            2130969104, 2130969105, 2130969106, 2130969107,
            2130969108, 2130969109, 2130969110, 2130969111,
            2130969112, 2130969113, 2130969114, 2130969116,
            2130969117, 2130969118, 2130969119, 2130969120,
            2130969121, 2130969122, 2130969123, 2130969225,
            2130969226, 2130969267, 2130969274, 2130969501, 2130969503};
    ATTRS_h1 = new int[] {2130969059, 2130969365};
    // Holds seven ids. It starts with 16842931, the single id of ATTRS_b, so that id is at index 0
    // in both.
    ATTRS_i1 = new int[] {
            16842931, 2130969068, 2130969069, 2130969070,
            2130969115, 2130969124, 2130969125};
    ATTRS_j1 = new int[] {
            2130968627, 2130968840, 2130968841,
            2130968842, 2130968843, 2130968844, 2130968845,
            2130968847, 2130968848};
    ATTRS_k1 = new int[] {
            2130968625, 2130968626, 2130968654, 2130968761,
            2130968880, 2130968978, 2130969346, 2130969450};
    ATTRS_l1 = new int[] {
            2130968756, 2130968892, 2130968924,
            2130968990, 2130969332, 2130969336};
    // Its first id, 2130968658, is the only id of ATTRS_q1, at index 0 in both arrays.
    ATTRS_m1 = new int[] {2130968658, 2130968659};
    // Holds 17 ids, and 2130968892, 2130969322 and 2130969325 are among them.
    ATTRS_p1 = new int[] {
            16842766, 2130968646, 2130968647, 2130968669,
            2130968892, 2130968905, 2130968932, 2130968933,
            2130968990, 2130969001, 2130969191, 2130969287,
            2130969307, 2130969322, 2130969325, 2130969332,
            2130969509};
    ATTRS_q1 = new int[] {2130968658};
    ATTRS_s1 = new int[] {2130969050, 2130969134};
    ATTRS_v1 = new int[] {
            2130968962, 2130968963, 2130968964, 2130968965,
            2130968966, 2130968967, 2130968968};
    ATTRS_w1 = new int[] {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130968960, 2130968969, 2130968970,
            2130968971, 2130969508};
    ATTRS_x1 = new int[] {16843017, 16843264, 2130968973};
    // Holds 12 ids, all below 2130968576.
    ATTRS_B1 = new int[] {
            16843165, 16843166, 16843169, 16843170, 16843171,
            16843172, 16843265, 16843275, 16844048, 16844049,
            16844050, 16844051};
    // Its first id, 16843173, is also the first id of ATTRS_b1 and appears at index 2 of ATTRS_s3.
    ATTRS_C1 = new int[] {16843173, 16844052};
    ATTRS_D1 = new int[] {
            2130968618, 2130968686, 2130968817, 2130968837,
            2130969250, 2130969308, 2130969309, 2130969310,
            2130969517};
    // Holds four ids, each also present in ATTRS_z. The first three also occur, at indices 9 to
    // 11, in ATTRS_x.
    ATTRS_E1 = new int[] {
            2130969252, 2130969254, 2130969255, 2130969258};
    // Holds 18 ids. ATTRS_G1 drops 16843552 and 16843553 from this array and adds four ids at the
    // end. As a result, 16843770 is at index 10 here but at index 8 in ATTRS_G1.
    ATTRS_F1 = new int[] {
            16843551, 16843552, 16843553, 16843554, 16843555,
            16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130968839, 2130968977, 2130969225,
            2130969227, 2130969501, 2130969503};
    // Holds 20 ids. It matches ATTRS_I1 for indices 0 to 15, then ends with 2130969519 to
    // 2130969522. ATTRS_I1 ends with 2130969518 to 2130969521, so 2130969519 is at index 16 here
    // and at 17 there.
    ATTRS_G1 = new int[] {
            16843551, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840,
            2130968839, 2130968977, 2130969225, 2130969227,
            2130969501, 2130969503, 2130969519, 2130969520,
            2130969521, 2130969522};
    ATTRS_H1 = new int[] {
            2130968839, 2130968875, 2130968977, 2130969057,
            2130969227, 2130969267, 2130969269, 2130969270,
            2130969271, 2130969272, 2130969340, 2130969501};
    // Holds 20 ids; see ATTRS_G1 for how its tail is offset by one slot from that array.
    ATTRS_I1 = new int[] {
            16843551, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130968839, 2130968977,
            2130969225, 2130969227, 2130969501, 2130969503,
            2130969518, 2130969519, 2130969520, 2130969521};
    ATTRS_J1 = new int[] {
            2130968977, 2130969227, 2130969228,
            2130969229, 2130969243, 2130969245, 2130969246,
            2130969505, 2130969506, 2130969507};
    // Holds 67 ids. Within the run of ids from 2130969073 to 2130969123 it does not hold
    // 2130969104, which ATTRS_d1 and ATTRS_g1 carry. Every later id of that run therefore sits one
    // slot earlier relative to the run's start than in those arrays.
    ATTRS_K1 = new int[] {
            16842948, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843701, 16843702, 2130968655,
            2130968656, 2130968657, 2130968708, 2130968799,
            2130969073, 2130969074, 2130969075, 2130969076,
            2130969077, 2130969078, 2130969079, 2130969080,
            2130969081, 2130969082, 2130969083, 2130969084,
            2130969085, 2130969086, 2130969087, 2130969088,
            2130969089, 2130969090, 2130969091, 2130969092,
            2130969093, 2130969094, 2130969095, 2130969096,
            2130969097, 2130969098, 2130969099, 2130969100,
            2130969101, 2130969102, 2130969103, 2130969105,
            2130969106, 2130969107, 2130969108, 2130969109,
            2130969110, 2130969111, 2130969112, 2130969113,
            2130969114, 2130969116, 2130969117, 2130969118,
            2130969119, 2130969120, 2130969121, 2130969122,
            2130969123, 2130969190, 2130969194, 2130969199,
            2130969203};
    ATTRS_L1 = new int[] {
            16842927, 16842948, 16843046, 16843047,
            16843048, 2130968863, 2130968868, 2130969196,
            2130969331};
    ATTRS_M1 = new int[] {
            16842931, 16842996, 16842997, 16843137};
    ATTRS_N1 = new int[] {2130969016, 2130969023};
    ATTRS_O1 = new int[] {16843436, 16843437};
    ATTRS_P1 = new int[] {2130968637, 2130968638, 2130968639, 2130968640};
    ATTRS_Q1 = new int[] {
            2130969154, 2130969155, 2130969156,
            2130969157, 2130969158, 2130969159};
    ATTRS_R1 = new int[] {16843296};
    // Holds 21 ids. Its second to fifth, 16843191 to 16843194, are also the first four of
    // ATTRS_A2.
    ATTRS_T1 = new int[] {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
            2130968646, 2130968647, 2130968825, 2130968892, 2130969002,
            2130969004, 2130969005, 2130969006, 2130969008, 2130969009,
            2130969307, 2130969322, 2130969325, 2130969368, 2130969369
    };
    // Holds three ids; see ATTRS_J0 for the two it shares.
    ATTRS_n2 = new int[] {2130968710, 2130969320, 2130969339};
    ATTRS_r2 = new int[] {16843277, 2130968849, 2130968850, 2130968851, 2130968852, 2130969240, 2130969296, 2130969534, 2130969535, 2130969536};
    ATTRS_A2 = new int[] {16843191, 16843192, 16843193, 16843194, 2130969032, 2130969043, 2130969044, 2130969051, 2130969052, 2130969056};
    ATTRS_L2 = new int[] {16843237, 2130968703, 2130968712, 2130968714, 2130968715, 2130968716, 2130969307, 2130969322, 2130969325, 2130969362, 2130969368, 2130969369};
    // Holds the same two ids as ATTRS_Q2 but is a separate array object. Its second id is also the
    // only id of ATTRS_n4.
    ATTRS_M2 = new int[] {2130968698, 2130969510};
    ATTRS_P2 = new int[] {2130968864, 2130968866, 2130968867, 2130968869};
    ATTRS_Q2 = new int[] {2130968698, 2130969510};
    // These two ids also appear side by side in ATTRS_z, ATTRS_T, ATTRS_p1, ATTRS_T1, ATTRS_L2,
    // ATTRS_v3, ATTRS_V3 and ATTRS_G4, at a different index in each.
    ATTRS_T2 = new int[] {2130969322, 2130969325};
    ATTRS_W2 = new int[] {16843958, 16844159, 2130969133};
    // Shares its last two ids with ATTRS_W2 but differs at index 0, where it holds 16842804
    // instead of 16843958.
    ATTRS_a3 = new int[] {16842804, 16844159, 2130969133};
    ATTRS_e3 = new int[] {2130968744, 2130969058};
    ATTRS_f3 = new int[] {2130969234, 2130969375, 2130969469};
    ATTRS_j3 = new int[] {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    ATTRS_k3 = new int[] {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968617, 2130968802, 2130969008, 2130969009, 2130969242, 2130969329, 2130969487};
    ATTRS_l3 = new int[] {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969286, 2130969370};
    ATTRS_m3 = new int[] {2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209};
    ATTRS_n3 = new int[] {2130968620, 2130968875, 2130969224, 2130969226, 2130969267, 2130969501};
    ATTRS_o3 = new int[] {2130969244, 2130969247};
    ATTRS_p3 = new int[] {2130968623, 2130968838, 2130969065, 2130969210, 2130969225, 2130969333};
    ATTRS_q3 = new int[] {2130968853, 2130969066};
    ATTRS_r3 = new int[] {2130969415, 2130969416, 2130969417};
    ATTRS_s3 = new int[] {16843093, 16843097, 16843173, 2130969153, 2130969322};
    ATTRS_t3 = new int[] {2130968646, 2130968892, 2130969030, 2130969031, 2130969036, 2130969037, 2130969040, 2130969041, 2130969042, 2130969054, 2130969055, 2130969056, 2130969062, 2130969197};
    ATTRS_u3 = new int[] {2130968983, 2130969198};
    ATTRS_v3 = new int[] {16842964, 16842973, 16843039, 2130968892, 2130968983, 2130969031, 2130969033, 2130969035, 2130969036, 2130969037, 2130969038, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969053, 2130969056, 2130969197, 2130969322, 2130969325, 2130969371, 2130969372};
    ATTRS_w3 = new int[] {2130968741, 2130969414};
    ATTRS_x3 = new int[] {2130968871, 2130968872, 2130968873, 2130969132, 2130969186, 2130969193, 2130969230, 2130969238, 2130969248, 2130969488, 2130969489, 2130969490};
    ATTRS_y3 = new int[] {16843126, 16843465, 2130969249};
    ATTRS_z3 = new int[] {2130969359};
    ATTRS_A3 = new int[] {16842972, 16843551, 2130969104, 2130969225, 2130969515};
    ATTRS_B3 = new int[] {2130969179};
    ATTRS_D3 = new int[] {2130969201, 2130969511};
    ATTRS_E3 = new int[] {2130969251, 2130969257};
    ATTRS_F3 = new int[] {16842948, 16842987, 16842993, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130969067, 2130969306, 2130969345, 2130969351};
    ATTRS_G3 = new int[] {2130969027};
    ATTRS_H3 = new int[] {2130968665};
    ATTRS_J3 = new int[] {16842970, 16843039, 16843296, 16843364, 2130968746, 2130968795, 2130968854, 2130968980, 2130969010, 2130969064, 2130969292, 2130969293, 2130969314, 2130969315, 2130969373, 2130969382, 2130969516};
    ATTRS_K3 = new int[] {2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830};
    ATTRS_V3 = new int[] {2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130969322, 2130969325, 2130969368, 2130969369};
    ATTRS_W3 = new int[] {16842766, 16842788, 16843078, 16843486, 16843487, 2130968981, 2130968982, 2130969060, 2130969061, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969459, 2130969460, 2130969461, 2130969465, 2130969492, 2130969493, 2130969494, 2130969496};
    ATTRS_X3 = new int[] {2130969342, 2130969343, 2130969344};
    ATTRS_Y3 = new int[] {16843039, 2130968608, 2130968621, 2130968641, 2130968646, 2130968647, 2130968892, 2130969187};
    ATTRS_h4 = new int[] {16842930, 16843126, 16843131, 16843362, 2130969281};
    ATTRS_i4 = new int[] {16842960, 2130968800};
    // Holds the same contents as ATTRS_h; see there on the two being distinct objects.
    ATTRS_j4 = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    ATTRS_k4 = new int[] {16843161};
    ATTRS_l4 = new int[] {2130968855};
    ATTRS_m4 = new int[] {16843044, 16843045, 16843074, 2130969334, 2130969349, 2130969383, 2130969384, 2130969386, 2130969456, 2130969457, 2130969458, 2130969491, 2130969498, 2130969499};
    ATTRS_n4 = new int[] {2130969510};
    ATTRS_o4 = new int[] {16842754, 16842994, 16843087};
    // Holds 26 ids from 2130969387 to 2130969413, without 2130969410. From index 23 onward, each
    // index is one less than the id's offset from 2130969387.
    ATTRS_p4 = new int[] {2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969411, 2130969412, 2130969413};
    // Holds 16 ids, 12 below 2130968576 and then four that all occur in ATTRS_t. Those four are at
    // indices 12 to 15 here but at 15, 16, 19 and 20 there.
    ATTRS_q4 = new int[] {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968961, 2130968970, 2130969418, 2130969446};
    ATTRS_E4 = new int[] {2130969444};
    // Holds 65 ids, so its last valid index is 64, the value of INDEX_R5 and the largest index in
    // the class. It also ends with a run that includes 2130969322 and 2130969325.
    ATTRS_G4 = new int[] {16842766, 16842906, 16843039, 16843071, 16843088, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968915, 2130968985, 2130968986, 2130968987, 2130968988, 2130968993, 2130968994, 2130968995, 2130968996, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969275, 2130969276, 2130969277, 2130969283, 2130969284, 2130969285, 2130969322, 2130969325, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969379, 2130969380, 2130969381};
    ATTRS_S5 = new int[] {16842804, 2130968903, 2130968904};
    // Holds 30 ids. It shares 2130968803 to 2130968808 with ATTRS_a, where 2130968803 is at index
    // 3, while here it is at index 5.
    ATTRS_W5 = new int[] {16842927, 16843072, 2130968693, 2130968754, 2130968755, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130969151, 2130969152, 2130969188, 2130969197, 2130969232, 2130969233, 2130969281, 2130969374, 2130969376, 2130969377, 2130969468, 2130969472, 2130969473, 2130969474, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479};
    ATTRS_X5 = new int[] {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968646};
    // Holds 11 ids: 16843552 to 16843560, then 16843770 at index 9 and 16843840 at index 10.
    ATTRS_Y5 = new int[] {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    ATTRS_Z5 = new int[] {16842960, 2130968634, 2130968797, 2130968798, 2130968888, 2130969066, 2130969222, 2130969267, 2130969352, 2130969500, 2130969502};
    ATTRS_a6 = new int[] {2130968800, 2130969302, 2130969303, 2130969304, 2130969305};
    ATTRS_b6 = new int[] {16842752, 16842970, 2130969253, 2130969256, 2130969448};
    ATTRS_c6 = new int[] {16842964, 2130968646, 2130968647};
    // Its only id, 16842948, is also the first id of ATTRS_d1, ATTRS_e1, ATTRS_g1, ATTRS_K1 and
    // ATTRS_F3.
    ATTRS_d6 = new int[] {16842948};
    // This is the last assignment in the static block. After the block finishes, class
    // initialization completes with every ATTRS field set to a non-null array.
    ATTRS_e6 = new int[] {16842960, 16842994, 16842995};
  }
}
