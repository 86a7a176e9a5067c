/*
 * Simulates blackjack sessions for three betting-and-play profiles and writes a deterministic
 * report. For each starting bankroll and session number, runSession gets a stake from wager, plays
 * the round through play on a fresh card tape seeded from mission, session and hand, and adds the
 * round's net to the bankroll until a stopping rule fires. run repeats this 5000 times per start
 * and profile, summing results into Stats, once for the primary seed and once for the holdout
 * seed. main turns both cohorts into report and sample text, fingerprints that text with SHA-256
 * and writes three files.
 */
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class DeterministicBlackjackPhase128 {
    /**
     * Used only to choose which win, loss or push counter to bump; the money amount travels
     * separately in HandResult.net.
     */
    enum Result { WIN, LOSS, PUSH }
    enum Action { HIT, STAND, DOUBLE }
    /**
     * Declaration order fixes the order profiles are played in run and the row order in the
     * report; label is the text printed on each row and sample line.
     */
    enum Model {
        TEXTBOOK_ALL_OR_OBJECTIVE("Textbook + all-or-objective wager"),
        TEXTBOOK_ACTION_RESERVE("Textbook + 25% action reserve"),
        MAXIMUM_AGGRESSION("Maximum aggression + 25% action reserve");
        final String label; Model(String label){this.label=label;}
    }
    /**
     * Sessions per mission per profile, and the divisor for every percentage and average in the
     * report.
     */
    static final int SESSIONS = 5000;
    /**
     * Card values prepared for one hand; play reads from index 0, and each hand gets its own tape.
     */
    static final int TAPE = 160;
    /**
     * Length of the primary comparison window, the hand at which textbook profiles stop, and the
     * point where all-or-objective staking reaches the whole bankroll.
     */
    static final int MIN_HANDS = 10;
    /**
     * Only maximum aggression can play past MIN_HANDS, so only it can reach this ceiling.
     */
    static final int MAX_HANDS = 100;
    /**
     * Together with REQUIRED_SPLITS, sets the session totals that make fullSet true.
     */
    static final int REQUIRED_DOUBLES = 3;
    static final int REQUIRED_SPLITS = 1;
    /**
     * Separate base seeds for the two cohorts; handSeed adds mission, session and hand offsets to
     * them.
     */
    static final long PRIMARY_SEED = 128001L;
    static final long HOLDOUT_SEED = 128101L;
    /**
     * The index into STARTS is the mission number m passed to handSeed.
     */
    static final double[] STARTS = {100,1000};
    /**
     * Target is start times this, e.g. £100 must reach £500.
     */
    static final int TARGET_MULTIPLIER = 5;

    /**
     * Draws 1 to 13 uniformly; 1 becomes an ace worth 11 and 11, 12, 13 become 10, so a ten-value
     * card comes with chance 4/13. Draws are with replacement.
     */
    static int drawValue(Random r){int c=r.nextInt(13)+1; return c==1?11:Math.min(c,10);}    
    /**
     * Same seed always yields the same 160 values, since java.util.Random has a fixed algorithm.
     */
    static int[] tape(long seed){Random r=new Random(seed); int[] t=new int[TAPE]; for(int i=0;i<TAPE;i++)t[i]=drawValue(r); return t;}
    // Distinct seed per mission, session and hand so every profile sees the same cards.
    static long handSeed(long base,int m,int s,int h){return base+m*100000007L+s*1000003L+h*10007L;}

    /**
     * Stores card values only, not ranks, so any two ten-value cards count as a pair in play.
     */
    static final class Hand { final ArrayList<Integer> cards = new ArrayList<>();
        // Aces count 11 and drop to 1 one at a time while the hand is over 21.
        int total(){int t=0,a=0; for(int c:cards){t+=c; if(c==11)a++;} while(t>21&&a-->0)t-=10; return t;}
        /**
         * True only while no ace has been reduced: the raw sum with every ace at 11 equals total.
         * A,6 gives 17 both ways and is soft; A,6,9 gives raw 26 against total 16 and is hard.
         */
        boolean soft(){int s=0; for(int c:cards)s+=c; return cards.contains(11)&&s==total();}
        /**
         * blackjack is any two-card 21, split hands included; settle decides whether it pays
         * through allowBj.
         */
        boolean bust(){return total()>21;} boolean blackjack(){return cards.size()==2&&total()==21;}
    }

    /**
     * Basic-strategy chart keyed on total and dealer up value, with an ace up passed as 11. DOUBLE
     * is returned only when first is true, so later decisions are HIT or STAND. Example: soft 18
     * doubles against 3 to 6 on the first decision, stands against 2, 7 and 8, and hits against 9,
     * ten or ace; hard 11 doubles against anything but an ace.
     */
    static Action textbook(Hand h,int up,boolean first){int t=h.total(); if(h.soft()){ if(t>=19)return Action.STAND; if(t==18)return first&&up>=3&&up<=6?Action.DOUBLE:(up>=9?Action.HIT:Action.STAND); if(t==17)return first&&up>=3&&up<=6?Action.DOUBLE:Action.HIT; if(t==15||t==16)return first&&up>=4&&up<=6?Action.DOUBLE:Action.HIT; if(t==13||t==14)return first&&up>=5&&up<=6?Action.DOUBLE:Action.HIT; return Action.HIT;} if(t>=17)return Action.STAND; if(t>=13)return up>=2&&up<=6?Action.STAND:Action.HIT; if(t==12)return up>=4&&up<=6?Action.STAND:Action.HIT; if(t==11)return first&&up!=11?Action.DOUBLE:Action.HIT; if(t==10)return first&&up<=9?Action.DOUBLE:Action.HIT; if(t==9)return first&&up>=3&&up<=6?Action.DOUBLE:Action.HIT; return Action.HIT;}
    /**
     * c is the pair's card value, 11 for aces. Aces and eights always split, tens and fives never;
     * nines split against 8 but not against 7, ten or ace.
     */
    static boolean textbookSplit(int c,int up){ if(c==11||c==8)return true; if(c==10||c==5)return false; if(c==9)return up!=7&&up!=10&&up!=11; if(c==7)return up>=2&&up<=7; if(c==6)return up>=2&&up<=6; if(c==4)return up==5||up==6; if(c==3||c==2)return up>=2&&up<=7; return false; }
    static final class HandResult{Result r;double net;}
    /**
     * Natural-blackjack rules apply only when allowBj is set: a natural pays 1.5 times the stake,
     * e.g. £10 nets +£15. After that a player bust is checked before the dealer, so a busted hand
     * loses even if the dealer also busts; then a dealer bust or higher player total wins even
     * money and equal totals push.
     */
    static HandResult settle(Hand p,Hand d,double stake,boolean allowBj){HandResult x=new HandResult(); if(allowBj&&p.blackjack()&&!d.blackjack()){x.r=Result.WIN;x.net=1.5*stake;} else if(allowBj&&d.blackjack()&&!p.blackjack()){x.r=Result.LOSS;x.net=-stake;} else if(allowBj&&p.blackjack()&&d.blackjack()){x.r=Result.PUSH;x.net=0;} else if(p.bust()){x.r=Result.LOSS;x.net=-stake;} else if(d.bust()||p.total()>d.total()){x.r=Result.WIN;x.net=stake;} else if(p.total()<d.total()){x.r=Result.LOSS;x.net=-stake;} else {x.r=Result.PUSH;x.net=0;} return x;}

    /**
     * totalStake includes split and double money; the opportunity flags record what the opening
     * cards allowed, whether or not it was taken.
     */
    static final class RoundOutcome{double net,totalStake; int doubles,splits,wins,losses,pushes,playerHands; boolean splitOpportunity,doubleOpportunity;}
    /**
     * Deals player, dealer, player, dealer from the start of the tape, so the dealer up card is
     * d.cards.get(0). o is the next unused tape index and moves through split cards, player draws
     * and dealer draws in that order. A double opportunity counts for any opening that is neither
     * a pair nor a natural.
     */
    static RoundOutcome play(int[] t,double stake,double bankroll,Model m){int o=0; Hand p=new Hand(),d=new Hand(); p.cards.add(t[o++]); d.cards.add(t[o++]); p.cards.add(t[o++]); d.cards.add(t[o++]); RoundOutcome out=new RoundOutcome(); out.totalStake=stake; boolean canSplit=p.cards.get(0).intValue()==p.cards.get(1).intValue(); out.splitOpportunity=canSplit; out.doubleOpportunity=!canSplit && !p.blackjack();
        // Splitting needs a pair, the profile's consent and room for two stakes: a £30 stake on a
        // £50 bankroll cannot split.
        boolean split=canSplit&&(m==Model.MAXIMUM_AGGRESSION||textbookSplit(p.cards.get(0),d.cards.get(0)))&&2*stake<=bankroll;
        ArrayList<Hand> hands=new ArrayList<>(); ArrayList<Double> stakes=new ArrayList<>(); ArrayList<Boolean> allowBj=new ArrayList<>();
        // Each split half takes one new card, a before b. Split hands cannot earn natural pay, and
        // only one split per round is possible because pairs are not re-checked afterwards.
        if(split){out.splits++;out.totalStake=2*stake;Hand a=new Hand(),b=new Hand();a.cards.add(p.cards.get(0));b.cards.add(p.cards.get(1));a.cards.add(t[o++]);b.cards.add(t[o++]);hands.add(a);hands.add(b);stakes.add(stake);stakes.add(stake);allowBj.add(false);allowBj.add(false);} else {hands.add(p);stakes.add(stake);allowBj.add(true);}
        // Money committed so far; a double is taken only if it keeps this within bankroll.
        double funded=out.totalStake;
        for(int h=0;h<hands.size();h++){Hand cur=hands.get(h); boolean first=true;
            if(cur.blackjack()||d.blackjack())continue;
            // Maximum aggression forces DOUBLE on the first decision of every hand, even a 20 or a
            // split hand. A funded double draws exactly one card and ends the hand; an unfunded
            // DOUBLE falls through to a plain hit, after which first is false and textbook
            // decides. Naturals on either side skip play via the continue above.
            while(!cur.bust()){Action a=m==Model.MAXIMUM_AGGRESSION&&first?Action.DOUBLE:textbook(cur,d.cards.get(0),first); if(a==Action.STAND)break; if(a==Action.DOUBLE&&first&&funded+stakes.get(h)<=bankroll){funded+=stakes.get(h); out.totalStake+=stakes.get(h); stakes.set(h,stakes.get(h)*2); out.doubles++; cur.cards.add(t[o++]); break;} cur.cards.add(t[o++]); first=false;}
        }
        // The dealer draws only if some player hand survived and the dealer has no natural, and
        // stops at any 17, soft 17 included, since total counts an ace high whenever it can.
        boolean liveAfterPlayer=false; for(Hand z:hands)if(!z.bust())liveAfterPlayer=true; if(liveAfterPlayer&&!d.blackjack())while(d.total()<17)d.cards.add(t[o++]);
        // Each hand settles against the same dealer hand using its own stake, doubled if it was
        // doubled.
        out.playerHands=hands.size(); for(int h=0;h<hands.size();h++){HandResult hr=settle(hands.get(h),d,stakes.get(h),allowBj.get(h)); out.net+=hr.net; if(hr.r==Result.WIN)out.wins++; else if(hr.r==Result.LOSS)out.losses++; else out.pushes++;}
        return out;}

    // All-or-objective stakes more as the ten-hand window runs out; the other profiles cap the stake at a quarter of the bankroll.
    static double wager(Model m,double b,double start,double target,int hand){ if(b<=0)return 0; if(m==Model.TEXTBOOK_ALL_OR_OBJECTIVE){int r=Math.max(1,MIN_HANDS-hand); double need=Math.max(0,target-b); double base; if(r<=2)base=b; else if(r<=5)base=Math.max(b*.75,need/r); else base=Math.max(b*.5,need/r); return Math.min(b,Math.max(1,Math.floor(base*100)/100.0));} return Math.min(b,Math.max(1,Math.floor(Math.min(b*.25,Math.max(1,(target-b)/Math.max(4,MIN_HANDS-hand+1)))*100)/100.0));}

    static final class SessionResult{double end,peak,maxBet,totalStake;int hands,doubles,splits,doubleOpps,splitOpps,firstTargetHand,firstFullHand;boolean targetBy10,targetEver,combinedSuccess,ruin,capped,fullSet;}
    /**
     * Bankroll b moves by each round's net and is clamped at zero; the loop ends at zero or after
     * MAX_HANDS. Tapes come from handSeed, not from earlier play, so all three profiles see
     * identical cards for the same session and hand. firstTargetHand is set only once, so
     * targetBy10 reflects the first time b reached 5x.
     */
    static SessionResult runSession(long base,int m,int s,double start,Model model){double target=start*TARGET_MULTIPLIER,b=start,peak=start,max=0,staked=0; SessionResult r=new SessionResult(); for(int h=1;h<=MAX_HANDS&&b>0;h++){double stake=wager(model,b,start,target,h); max=Math.max(max,stake); RoundOutcome o=play(tape(handSeed(base,m,s,h)),stake,b,model); b+=o.net; if(b<0)b=0; peak=Math.max(peak,b); staked+=o.totalStake; r.hands=h; r.doubles+=o.doubles; r.splits+=o.splits; r.doubleOpps+=o.doubleOpportunity?1:0; r.splitOpps+=o.splitOpportunity?1:0; if(b>=target&&r.firstTargetHand==0){r.firstTargetHand=h;r.targetEver=true;if(h<=MIN_HANDS)r.targetBy10=true;}
            // Recomputed every hand, but doubles and splits only grow, so once true it stays true.
            r.fullSet=r.doubles>=REQUIRED_DOUBLES&&r.splits>=REQUIRED_SPLITS;
            if(r.fullSet&&r.firstFullHand==0)r.firstFullHand=h;
            // Maximum aggression runs on until the full behaviour set and the target coincide; the others stop at the target or after ten hands.
            if(h>=MIN_HANDS&&model==Model.MAXIMUM_AGGRESSION&&r.fullSet&&b>=target){r.combinedSuccess=true;break;}
            // Textbook profiles stop at the target or at hand 10, so for them targetEver always
            // equals targetBy10.
            if(model!=Model.MAXIMUM_AGGRESSION&&(b>=target||h>=MIN_HANDS))break;
        }
        // A bankroll at or below 1e-5 counts as ruin; capped marks only maximum-aggression
        // sessions that used all 100 hands without success or ruin.
        r.end=b;r.peak=peak;r.maxBet=max;r.totalStake=staked;r.ruin=b<=1e-5;r.capped=model==Model.MAXIMUM_AGGRESSION&&!r.combinedSuccess&&!r.ruin&&r.hands>=MAX_HANDS;return r;}

    /**
     * The handsTo and firstTarget sums have their own counters because only sessions that reach
     * that event contribute.
     */
    static final class Stats{long sessions,targetBy10,targetEver,combinedSuccess,ruins,capped,fullSets,hands,doubles,splits,doubleOpps,splitOpps,nonTextbookDoubles; double totalEnd,totalPeak,totalStake,totalMaxBet,totalHandsToFull,totalHandsToCombined,totalFirstTargetHand; long countHandsToFull,countHandsToCombined,countFirstTarget; StringBuilder samples=new StringBuilder(); int sampleCount;}
    /**
     * Loops over mission, then session, then profile, so all profiles in session s share m, s and
     * therefore tapes. LinkedHashMap keeps missions in STARTS order, labelled e.g. £100_to_5x.
     * Samples keep the first four sessions per mission and profile ending in combined success,
     * ruin or the cap; for the textbook profiles only ruin can qualify.
     */
    static LinkedHashMap<String,EnumMap<Model,Stats>> run(long seed,String cohort){LinkedHashMap<String,EnumMap<Model,Stats>> out=new LinkedHashMap<>(); for(int m=0;m<STARTS.length;m++){double start=STARTS[m]; String label=String.format(Locale.UK,"£%.0f_to_5x",start); EnumMap<Model,Stats> row=new EnumMap<>(Model.class); for(Model x:Model.values())row.put(x,new Stats()); out.put(label,row); for(int s=0;s<SESSIONS;s++){for(Model model:Model.values()){SessionResult r=runSession(seed,m,s,start,model); Stats st=row.get(model); st.sessions++; if(r.targetBy10)st.targetBy10++; if(r.targetEver)st.targetEver++; if(r.combinedSuccess)st.combinedSuccess++; if(r.ruin)st.ruins++; if(r.capped)st.capped++; if(r.fullSet)st.fullSets++; st.hands+=r.hands; st.doubles+=r.doubles; st.splits+=r.splits; st.doubleOpps+=r.doubleOpps; st.splitOpps+=r.splitOpps; st.totalEnd+=r.end; st.totalPeak+=r.peak; st.totalStake+=r.totalStake; st.totalMaxBet+=r.maxBet; if(r.firstFullHand>0){st.totalHandsToFull+=r.firstFullHand; st.countHandsToFull++;} if(r.combinedSuccess){st.totalHandsToCombined+=r.hands; st.countHandsToCombined++;} if(r.firstTargetHand>0){st.totalFirstTargetHand+=r.firstTargetHand; st.countFirstTarget++;} if(st.sampleCount<4&&(r.combinedSuccess||r.ruin||r.capped)){st.sampleCount++; st.samples.append(cohort).append(" | ").append(label).append(" | ").append(model.label).append(" | session ").append(s+1).append(" | hands ").append(r.hands).append(" | doubles ").append(r.doubles).append(" | splits ").append(r.splits).append(" | first 5x ").append(r.firstTargetHand==0?"not reached":"hand "+r.firstTargetHand).append(" | ").append(r.combinedSuccess?"FULL-AGGRESSION 5X SUCCESS":r.ruin?"RUIN":"100-HAND CAP").append(" | peak £").append(fmt(r.peak)).append(" | end £").append(fmt(r.end)).append('\n'); }}}}
        return out;}

    /**
     * Two decimals in UK locale; pct(123, 5000) gives "2.46%".
     */
    static String fmt(double x){return String.format(Locale.UK,"%.2f",x);} static String pct(long n,long d){return String.format(Locale.UK,"%.2f%%",100.0*n/d);}
    /**
     * Underlines the title with '=' of equal length. Averages divide sums by s.sessions; the
     * hands-to averages print only when at least one session reached the event, so their counters
     * are never zero divisors.
     */
    static void append(StringBuilder x,LinkedHashMap<String,EnumMap<Model,Stats>> data,String title){x.append(title).append('\n').append("=".repeat(title.length())).append('\n'); for(Map.Entry<String,EnumMap<Model,Stats>> e:data.entrySet()){x.append("\nMISSION ").append(e.getKey()).append('\n'); for(Model m:Model.values()){Stats s=e.getValue().get(m); x.append(String.format(Locale.UK,"%-39s 5x by hand %d %7s | 5x ever %7s | ruin %7s | avg end £%9.2f | avg hands %6.2f | avg doubles %6.2f | avg splits %5.2f",m.label,MIN_HANDS,pct(s.targetBy10,s.sessions),pct(s.targetEver,s.sessions),pct(s.ruins,s.sessions),s.totalEnd/s.sessions,(double)s.hands/s.sessions,(double)s.doubles/s.sessions,(double)s.splits/s.sessions)); if(m==Model.MAXIMUM_AGGRESSION){x.append(" | full behaviour ").append(pct(s.fullSets,s.sessions)).append(" | combined 5x+behaviour ").append(pct(s.combinedSuccess,s.sessions)).append(" | cap ").append(pct(s.capped,s.sessions)); if(s.countHandsToFull>0)x.append(String.format(Locale.UK," | avg hands to full %.2f",s.totalHandsToFull/s.countHandsToFull)); if(s.countHandsToCombined>0)x.append(String.format(Locale.UK," | avg hands to combined %.2f",s.totalHandsToCombined/s.countHandsToCombined));} x.append('\n');}} x.append('\n');}
    /**
     * This text is part of the hashed evidence, so changing any wording changes the fingerprint.
     */
    static String report(LinkedHashMap<String,EnumMap<Model,Stats>> p,LinkedHashMap<String,EnumMap<Model,Stats>> h){StringBuilder x=new StringBuilder("PHASE 1.28 RESULTS — MINIMUM HANDS FOR FULL AGGRESSIVE 5X BANKROLL BEHAVIOUR\n\n"); x.append("LAYMAN QUESTION\n---------------\nDoes a player improve the chance of quintupling a bankroll by deliberately exercising extreme blackjack aggression — including repeated doubling and splitting — and how many hands are normally required before the complete aggressive behaviour set has actually appeared?\n\n"); x.append("DESIGN\n------\nEach mission starts with £100 or £1,000 and targets 5x. The first ten hands remain the directly comparable primary window. The maximum-aggression player then continues until all of the following are true at the same time: at least three doubles have been taken, at least one split has been taken, the bankroll is at least 5x, and at least ten hands have been played. A 100-hand safety ceiling prevents unbounded sessions.\n\nThree profiles are compared. The first repeats the earlier textbook all-or-objective approach. The second keeps textbook decisions but reserves bankroll for legal doubles and splits by limiting the opening wager. The third splits every funded opening pair and doubles every funded two-card hand, even where textbook play would consider the action poor, including totals such as 18.\n\nThe same deterministic opening cards are supplied to every profile for each numbered session and hand. Splitting is limited to one opening split; resplitting is not used. Double after split is allowed when funded.\n\n"); append(x,p,"PRIMARY COHORT"); append(x,h,"INDEPENDENT HOLDOUT COHORT"); x.append("INTERPRETATION RULES\n--------------------\nThe 5x-by-hand-10 result is the clean comparison with Phase 1.26. The extended combined result is a stricter secondary test: it counts only sessions that both reach 5x and demonstrate the complete aggressive behaviour set. Extension results must not be presented as ten-hand successes.\n\nSCIENTIFIC BOUNDARY\n-------------------\nThe maximum-aggression profile is intentionally unrealistic and may double strong totals or split pairs that textbook play would preserve. Its purpose is to measure the reward-risk trade-off of forced aggression. It is not a gambling recommendation.\n"); return x.toString();}
    /**
     * Order is primary missions by profile, then holdout, matching the report.
     */
    static String samples(LinkedHashMap<String,EnumMap<Model,Stats>> p,LinkedHashMap<String,EnumMap<Model,Stats>> h){StringBuilder x=new StringBuilder("PHASE 1.28 — REPRESENTATIVE DETERMINISTIC SESSIONS\n\nIllustrations only; aggregate primary and holdout cohorts provide the evidence.\n\n"); for(var d:List.of(p,h))for(var e:d.entrySet())for(Model m:Model.values())x.append(e.getValue().get(m).samples); return x.toString();}
    /**
     * Lower-case hex, two digits per byte, 64 characters for SHA-256.
     */
    static String hash(String text)throws Exception{byte[] b=MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); StringBuilder x=new StringBuilder(); for(byte y:b)x.append(String.format("%02x",y)); return x.toString();}
    /**
     * Writes relative to the working directory, replacing any existing file.
     */
    static void write(String name,String body)throws Exception{Files.writeString(Path.of(name),body,StandardCharsets.UTF_8);}
    /**
     * Stdout is rewrapped as UTF-8 with autoflush so the £ signs print intact. Fixed seeds make a
     * rerun produce the same text and so the same fingerprint over results plus samples.
     */
    public static void main(String[] args)throws Exception{System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out),true,StandardCharsets.UTF_8)); var p=run(PRIMARY_SEED,"PRIMARY"); var h=run(HOLDOUT_SEED,"HOLDOUT"); String results=report(p,h); String samples=samples(p,h); String fp="PHASE 1.28 DETERMINISTIC REPLAY VERIFICATION\n\nPrimary seed: "+PRIMARY_SEED+"\nHoldout seed: "+HOLDOUT_SEED+"\nEvidence SHA-256: "+hash(results+samples)+"\nA second complete execution must reproduce this exact fingerprint.\n"; write("Phase_1_28_Aggressive_Five_X_Results.txt",results); write("Phase_1_28_Representative_Sessions.txt",samples); write("Phase_1_28_Replay_Verification.txt",fp); System.out.print(results+"\n"+fp);}
}
