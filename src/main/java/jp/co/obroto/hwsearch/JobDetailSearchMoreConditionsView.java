/*
 * Shows a panel of checkboxes for extra job-search conditions. It can pre-check them from a saved
 * query Bundle and write the checked ones back into a query Bundle. init inflates the layout,
 * finds each box by id and wires click handlers. setInitialConditions(Bundle) stores the bundle
 * and ticks each box whose Query value is nonzero. addQueryConditions puts each checked box's
 * label under a fixed key. Two groups of three boxes, contract renewal and five-day-week cycle,
 * act like radio groups: a click clears the other two, and both reading and writing take only the
 * first checked box in a fixed order.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import jp.co.obroto.hwsearch.model.Query;

public class JobDetailSearchMoreConditionsView extends LinearLayout {

    /**
     * Each CheckBox field is assigned in init from the inflated layout, so every field is set
     * before any public method runs.
     */
    private CheckBox checkBoxIntReq;
    private CheckBox checkBoxEsReq;
    private CheckBox checkBoxExamReq;
    private CheckBox checkBoxKRenewable;
    private CheckBox checkBoxKRenew;
    private CheckBox checkBoxKRenewCond;
    private CheckBox checkBoxKoyoIns;
    private CheckBox checkBoxRosaiIns;
    private CheckBox checkBoxKosaiIns;
    private CheckBox checkBoxKenkoIns;
    private CheckBox checkBoxKoseiIns;
    private CheckBox checkBoxZkIns;
    private CheckBox checkBoxCPension;
    private CheckBox checkBoxRetFee;
    private CheckBox checkBoxRetAid;
    private CheckBox checkBoxMonOff;
    private CheckBox checkBoxTueOff;
    private CheckBox checkBoxWedOff;
    private CheckBox checkBoxThuOff;
    private CheckBox checkBoxFriOff;
    private CheckBox checkBoxSatOff;
    private CheckBox checkBoxSunOff;
    private CheckBox checkBoxHolidayOff;
    private CheckBox checkBoxOtherOff;
    private CheckBox checkBoxEveryWeek;
    private CheckBox checkBoxOtherWeek;
    private CheckBox checkBoxNoWeek;
    private CheckBox checkBoxSglRes;
    private CheckBox checkBoxFamRes;

    /**
     * Bundle passed to setInitialConditions; while it is null, restoring the boxes does nothing.
     */
    private Bundle mQuery;

    /**
     * All four constructors call init after super, so the view gets the same children and
     * listeners whether it is built in code or inflated from XML.
     */
    public JobDetailSearchMoreConditionsView(Context context) {
        super(context);
        init(context);
    }

    public JobDetailSearchMoreConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JobDetailSearchMoreConditionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public JobDetailSearchMoreConditionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the root attaches the layout's children to this view, so the
        // findViewById calls below can find them. The layout must contain every id used here, or
        // the listener setup on a missing box fails.
        inflate(context, R.layout.view_job_detail_search_more_conditions, this);

        this.checkBoxIntReq = findViewById(R.id.int_req);
        this.checkBoxEsReq = findViewById(R.id.es_req);
        this.checkBoxExamReq = findViewById(R.id.exam_req);
        this.checkBoxKRenewable = findViewById(R.id.k_renewable);
        this.checkBoxKRenew = findViewById(R.id.k_renew);
        this.checkBoxKRenewCond = findViewById(R.id.k_renew_cond);
        // The renewal boxes report codes 1, 2 and 3 to resetCheckBoxContractRenew. A click handler
        // runs after the box has toggled itself, so the clicked box keeps its new state while the
        // other two are cleared.
        this.checkBoxKRenewable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCheckBoxContractRenew(1);
            }
        });
        this.checkBoxKRenew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCheckBoxContractRenew(2);

            }
        });
        this.checkBoxKRenewCond.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCheckBoxContractRenew(3);
            }
        });
        this.checkBoxKoyoIns = findViewById(R.id.koyo_ins);
        this.checkBoxRosaiIns = findViewById(R.id.rosai_ins);
        this.checkBoxKosaiIns = findViewById(R.id.kosai_ins);
        this.checkBoxKenkoIns = findViewById(R.id.kenko_ins);
        this.checkBoxKoseiIns = findViewById(R.id.kosei_ins);
        this.checkBoxZkIns = findViewById(R.id.zk_ins);
        this.checkBoxCPension = findViewById(R.id.c_pension);
        this.checkBoxRetFee = findViewById(R.id.ret_fee);
        this.checkBoxRetAid = findViewById(R.id.ret_aid);
        this.checkBoxMonOff = findViewById(R.id.mon_off);
        this.checkBoxTueOff = findViewById(R.id.tue_off);
        this.checkBoxWedOff = findViewById(R.id.wed_off);
        this.checkBoxThuOff = findViewById(R.id.thu_off);
        this.checkBoxFriOff = findViewById(R.id.fri_off);
        this.checkBoxSatOff = findViewById(R.id.sat_off);
        this.checkBoxSunOff = findViewById(R.id.sun_off);
        this.checkBoxHolidayOff = findViewById(R.id.holiday_off);
        this.checkBoxOtherOff = findViewById(R.id.other_off);
        this.checkBoxEveryWeek = findViewById(R.id.every_week);
        this.checkBoxOtherWeek = findViewById(R.id.other_week);
        this.checkBoxNoWeek = findViewById(R.id.no_week);
        // The five-day-week boxes report codes 1, 3 and 4, the same values the switch in
        // setInitialConditions matches from getFiveDayWeekCycle. No box uses code 2.
        this.checkBoxEveryWeek.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCheckBoxFiveDayWeek(1);
            }
        });
        this.checkBoxOtherWeek.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCheckBoxFiveDayWeek(3);
            }
        });
        this.checkBoxNoWeek.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCheckBoxFiveDayWeek(4);
            }
        });
        this.checkBoxSglRes = findViewById(R.id.sgl_res);
        this.checkBoxFamRes = findViewById(R.id.fam_res);
    }

    /**
     * Call after construction, because restoring writes to the fields set in init. Apart from the
     * week group, restoring only sets boxes to checked, so boxes already checked stay checked.
     */
    public void setInitialConditions(Bundle q) {
        mQuery = q;
        setInitialConditions();
    }

    /**
     * Adds keys to the caller's Bundle and returns that same object. An unchecked box adds nothing
     * and removes nothing, so a key already in the bundle survives. Each value is the box's
     * visible label text, except k_renewable, which takes its value from a string resource.
     */
    public Bundle addQueryConditions(Bundle query) {
        this.checkBoxIntReq = findViewById(R.id.int_req);
        if (checkBoxIntReq.isChecked()) query.putString("int_req", checkBoxIntReq.getText().toString());
        this.checkBoxEsReq = findViewById(R.id.es_req);
        if (checkBoxEsReq.isChecked()) query.putString("es_req", checkBoxEsReq.getText().toString());
        this.checkBoxExamReq = findViewById(R.id.exam_req);
        if (checkBoxExamReq.isChecked()) query.putString("exam_req", checkBoxExamReq.getText().toString());
        this.checkBoxKRenewable = findViewById(R.id.k_renewable);
        this.checkBoxKRenew = findViewById(R.id.k_renew);
        this.checkBoxKRenewCond = findViewById(R.id.k_renew_cond);

        // The else-if chain writes at most one renewal key, in the order k_renewable, k_renew,
        // k_renew_cond. This is the same priority used when restoring, so a saved query reloads
        // the same single box.
        if (checkBoxKRenewable.isChecked()) query.putString("k_renewable", getContext().getString(R.string.k_renewable));
        else if (checkBoxKRenew.isChecked()) query.putString("k_renew", checkBoxKRenew.getText().toString());
        else if (checkBoxKRenewCond.isChecked()) query.putString("k_renew_cond", checkBoxKRenewCond.getText().toString());

        this.checkBoxKoyoIns = findViewById(R.id.koyo_ins);
        if (checkBoxKoyoIns.isChecked()) query.putString("koyo_ins", checkBoxKoyoIns.getText().toString());
        this.checkBoxRosaiIns = findViewById(R.id.rosai_ins);
        if (checkBoxRosaiIns.isChecked()) query.putString("rosai_ins", checkBoxRosaiIns.getText().toString());
        this.checkBoxKosaiIns = findViewById(R.id.kosai_ins);
        if (checkBoxKosaiIns.isChecked()) query.putString("kosai_ins", checkBoxKosaiIns.getText().toString());
        this.checkBoxKenkoIns = findViewById(R.id.kenko_ins);
        if (checkBoxKenkoIns.isChecked()) query.putString("kenko_ins", checkBoxKenkoIns.getText().toString());
        this.checkBoxKoseiIns = findViewById(R.id.kosei_ins);
        if (checkBoxKoseiIns.isChecked()) query.putString("kosei_ins", checkBoxKoseiIns.getText().toString());
        this.checkBoxZkIns = findViewById(R.id.zk_ins);
        if (checkBoxZkIns.isChecked()) query.putString("zk_ins", checkBoxZkIns.getText().toString());
        this.checkBoxCPension = findViewById(R.id.c_pension);
        if (checkBoxCPension.isChecked()) query.putString("c_pension", checkBoxCPension.getText().toString());
        this.checkBoxRetFee = findViewById(R.id.ret_fee);
        if (checkBoxRetFee.isChecked()) query.putString("ret_fee", checkBoxRetFee.getText().toString());
        this.checkBoxRetAid = findViewById(R.id.ret_aid);
        if (checkBoxRetAid.isChecked()) query.putString("ret_aid", checkBoxRetAid.getText().toString());
        this.checkBoxMonOff = findViewById(R.id.mon_off);
        if (checkBoxMonOff.isChecked()) query.putString("mon_off", checkBoxMonOff.getText().toString());
        this.checkBoxTueOff = findViewById(R.id.tue_off);
        if (checkBoxTueOff.isChecked()) query.putString("tue_off", checkBoxTueOff.getText().toString());
        this.checkBoxWedOff = findViewById(R.id.wed_off);
        if (checkBoxWedOff.isChecked()) query.putString("wed_off", checkBoxWedOff.getText().toString());
        this.checkBoxThuOff = findViewById(R.id.thu_off);
        if (checkBoxThuOff.isChecked()) query.putString("thu_off", checkBoxThuOff.getText().toString());
        this.checkBoxFriOff = findViewById(R.id.fri_off);
        if (checkBoxFriOff.isChecked()) query.putString("fri_off", checkBoxFriOff.getText().toString());
        this.checkBoxSatOff = findViewById(R.id.sat_off);
        if (checkBoxSatOff.isChecked()) query.putString("sat_off", checkBoxSatOff.getText().toString());
        this.checkBoxSunOff = findViewById(R.id.sun_off);
        if (checkBoxSunOff.isChecked()) query.putString("sun_off", checkBoxSunOff.getText().toString());
        this.checkBoxHolidayOff = findViewById(R.id.holiday_off);
        if (checkBoxHolidayOff.isChecked()) query.putString("holiday_off", checkBoxHolidayOff.getText().toString());
        this.checkBoxOtherOff = findViewById(R.id.other_off);
        if (checkBoxOtherOff.isChecked()) query.putString("other_off", checkBoxOtherOff.getText().toString());
        // Writes one five_day_week key whose value is the label of the first checked box, in the
        // order every week, other week, no week. The outer test guarantees one branch matches, so
        // the empty-string fallback is never stored. If two boxes were somehow checked, such as
        // other week and no week, the other-week label wins.
        if (checkBoxEveryWeek.isChecked() || checkBoxOtherWeek.isChecked() || checkBoxNoWeek.isChecked()) {
            query.putString("five_day_week",
                    checkBoxEveryWeek.isChecked() ? checkBoxEveryWeek.getText().toString() :
                    checkBoxOtherWeek.isChecked() ? checkBoxOtherWeek.getText().toString() :
                    checkBoxNoWeek.isChecked() ? checkBoxNoWeek.getText().toString() :
                    "");
        }
        // The two residence boxes are independent, and each writes its own key.
        if (checkBoxSglRes.isChecked()) query.putString("sgl_res", checkBoxSglRes.getText().toString());
        if (checkBoxFamRes.isChecked()) query.putString("fam_res", checkBoxFamRes.getText().toString());

        return query;
    }

    /**
     * Wraps the stored bundle in Query and reads one int getter per box. Any nonzero value checks
     * the box, and zero leaves the box as it is. A null bundle returns before Query is built.
     */
    private void setInitialConditions() {
        if (mQuery == null) return;
        Query q = new Query(mQuery);
        if (q.getInterviewRequired() != 0) checkBoxIntReq.setChecked(true);
        if (q.getEsRequired() != 0) checkBoxEsReq.setChecked(true);
        if (q.getExamRequired() != 0) checkBoxExamReq.setChecked(true);
        // Restores at most one renewal box, with the same priority used when writing. If both
        // getkRenewable and getkRenew are nonzero, only the renewable box is checked.
        if (q.getkRenewable() != 0) checkBoxKRenewable.setChecked(true);
        else if (q.getkRenew() != 0) checkBoxKRenew.setChecked(true);
        else if (q.getkRenewCond() != 0) checkBoxKRenewCond.setChecked(true);
        if (q.getKoyoInsurance() != 0) checkBoxKoyoIns.setChecked(true);
        if (q.getRosaiInsurance() != 0) checkBoxRosaiIns.setChecked(true);
        if (q.getKosaiInsurance() != 0) checkBoxKosaiIns.setChecked(true);
        if (q.getKenkoInsurance() != 0) checkBoxKenkoIns.setChecked(true);
        if (q.getKoseiInsurance() != 0) checkBoxKoseiIns.setChecked(true);
        if (q.getZkInsurance() != 0) checkBoxZkIns.setChecked(true);
        if (q.getCorporatePension() != 0) checkBoxCPension.setChecked(true);
        if (q.getRetirementFee() != 0) checkBoxRetFee.setChecked(true);
        if (q.getRetirementAid() != 0) checkBoxRetAid.setChecked(true);
        if (q.getMondayOff() != 0) checkBoxMonOff.setChecked(true);
        if (q.getTuesdayOff() != 0) checkBoxTueOff.setChecked(true);
        if (q.getWednesdayOff() != 0) checkBoxWedOff.setChecked(true);
        if (q.getThursdayOff() != 0) checkBoxThuOff.setChecked(true);
        if (q.getFridayOff() != 0) checkBoxFriOff.setChecked(true);
        if (q.getSaturdayOff() != 0) checkBoxSatOff.setChecked(true);
        if (q.getSundayOff() != 0) checkBoxSunOff.setChecked(true);
        if (q.getNationalHolidayOff() != 0) checkBoxHolidayOff.setChecked(true);
        if (q.getOtherDayOff() != 0) checkBoxOtherOff.setChecked(true);
        // Code 1 checks every week, 3 checks other week and 4 checks no week, and each matched
        // case also unchecks the other two. Any other value, such as 0 or 2, matches no case and
        // leaves all three unchanged.
        int fiveDayWeek = 0;
        if (checkBoxEveryWeek != null && checkBoxOtherWeek != null && checkBoxNoWeek != null) {
            fiveDayWeek = q.getFiveDayWeekCycle();
            switch (fiveDayWeek) {
                case 1:
                    checkBoxEveryWeek.setChecked(true);
                    checkBoxOtherWeek.setChecked(false);
                    checkBoxNoWeek.setChecked(false);
                    break;
                case 3:
                    checkBoxEveryWeek.setChecked(false);
                    checkBoxOtherWeek.setChecked(true);
                    checkBoxNoWeek.setChecked(false);
                    break;
                case 4:
                    checkBoxEveryWeek.setChecked(false);
                    checkBoxOtherWeek.setChecked(false);
                    checkBoxNoWeek.setChecked(true);
                    break;
            }
        }
        if (q.getSingleResidence() != 0) checkBoxSglRes.setChecked(true);
        if (q.getFamilyResidence() != 0) checkBoxFamRes.setChecked(true);
    }

    /**
     * 週5日制についての、いずれかのチェックボックスが選択されたら
     * 他の項目のキャンセルを行う
     * @param selectedId 選択されたチェックボックスのid
     */
    private void resetCheckBoxFiveDayWeek(int selectedId) {

        // After the user unchecks the only checked box, none remain checked and there is nothing
        // to clear, so the method stops early.
        if (!this.checkBoxEveryWeek.isChecked() &&
                !this.checkBoxOtherWeek.isChecked() &&
                !this.checkBoxNoWeek.isChecked()) {
            return;
        }

        // selectedId here is the group code (1, 3 or 4), not a view id. For example, clicking
        // other week (3) while every week is checked clears every week and no week. setChecked
        // does not fire OnClickListener, so these calls cannot re-enter this method.
        if (selectedId != 1) this.checkBoxEveryWeek.setChecked(false);
        if (selectedId != 3) this.checkBoxOtherWeek.setChecked(false);
        if (selectedId != 4) this.checkBoxNoWeek.setChecked(false);
    }

    /**
     * 契約更新についての、いずれかのチェックボックスが選択されたら
     * 他の項目のキャンセルを行う
     * @param selectedId 選択されたチェックボックスのid
     */
    private void resetCheckBoxContractRenew(int selectedId) {
        if (!this.checkBoxKRenewable.isChecked() &&
                !this.checkBoxKRenew.isChecked() &&
                !this.checkBoxKRenewCond.isChecked()) {
            return;
        }

        // Same pattern as the week group, but with codes 1, 2 and 3. For example, clicking k_renew
        // (2) clears the renewable and conditional boxes.
        if (selectedId != 1) this.checkBoxKRenewable.setChecked(false);
        if (selectedId != 2) this.checkBoxKRenew.setChecked(false);
        if (selectedId != 3) this.checkBoxKRenewCond.setChecked(false);
    }
}
