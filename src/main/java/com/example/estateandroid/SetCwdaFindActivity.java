/*
 * Collects filters from text fields and a radio group and returns them to the calling screen as a
 * SQL where clause in the SQL extra. onCreate reads login and server values from the launching
 * intent and wires two buttons: cancel finishes without a result, and OK builds the clause and
 * finishes with RESULT_OK.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SetCwdaFindActivity extends Activity {

    private Handler mHandler;//句柄
    String strLoginBh;
    String strLoginName;
    String strPlotBh;
    String strServerIp;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_cwda_find);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //初始化部分
        EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
        EditText editTextYzbh=(EditText)findViewById(R.id.editTextYzbh);
        EditText editTextName=(EditText)findViewById(R.id.editTextName);
        EditText editTextCpzbh=(EditText)findViewById(R.id.editTextCpzbh);
        EditText editTextCrzbh=(EditText)findViewById(R.id.editTextCrzbh);
        RadioGroup groupSx=(RadioGroup)findViewById(R.id.radioGroupSx);

        //获取上一个页面传递来的值
        Bundle bundle=this.getIntent().getExtras();

        // The caller must pass these extras, though none of them is used in building the clause.
        strLoginBh=bundle.getString("Login_Bh");
        strLoginName=bundle.getString("Login_Name");
        strPlotBh=bundle.getString("Login_PlotBh");
        strServerIp=bundle.getString("ServerIp");

        //初始化信息
        //句柄进行多线程处理
        mHandler=new Handler()
        {
            // No message cases are handled, so any message is only passed on to the base class.
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                }
                super.handleMessage(msg);
            }
        };

        //取消
        final Button buttonCancel=(Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //确定
        final Button buttonOk=(Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each value is trimmed and has its single quotes doubled before it goes inside a
                // quoted SQL literal.
                String strBh=escapeSqlText(editTextBh.getText().toString().trim());
                String strYzbh=escapeSqlText(editTextYzbh.getText().toString().trim());
                String strName=escapeSqlText(editTextName.getText().toString().trim());
                String strCpzbh=escapeSqlText(editTextCpzbh.getText().toString().trim());
                String strCrzbh=escapeSqlText(editTextCrzbh.getText().toString().trim());

                // The sx value is the label of the checked button, so a button in radioGroupSx
                // must be checked when OK is pressed.
                int rbid=groupSx.getCheckedRadioButtonId();
                RadioButton mRadioButton=(RadioButton)findViewById(rbid);
                String strSx=escapeSqlText(mRadioButton.getText().toString().trim());

                //记录查询条件
                String strsql="";
                //判断是否录入编号这个参数
                if(strBh.equals("")==false){
                    // Conditions are chained in field order: the first present one opens with
                    // where and the rest with and; e.g. yzbh 12 and name a give where yzbh='12'
                    // and name='a'.
                    if(strsql.equals("")){
                        strsql="where bh='"+strBh+"'";
                    }else{
                        strsql=strsql+" and bh='"+strBh+"'";
                    }
                }
                //判断是否录入该参数
                if(strYzbh.equals("")==false){
                    if(strsql.equals("")){
                        strsql="where yzbh='"+strYzbh+"'";
                    }else{
                        strsql=strsql+" and yzbh='"+strYzbh+"'";
                    }
                }
                //判断是否录入该参数
                if(strName.equals("")==false){
                    if(strsql.equals("")){
                        strsql="where name='"+strName+"'";
                    }else{
                        strsql=strsql+" and name='"+strName+"'";
                    }
                }
                //判断是否录入该参数
                if(strCpzbh.equals("")==false){
                    if(strsql.equals("")){
                        // Only cpzbh matches as a substring; the other text fields need an exact
                        // match.
                        strsql="where cpzbh like '%"+strCpzbh+"%'";
                    }else{
                        strsql=strsql+" and cpzbh like '%"+strCpzbh+"%'";
                    }
                }
                //判断是否录入该参数
                if(strCrzbh.equals("")==false){
                    if(strsql.equals("")){
                        strsql="where crzbh='"+strCrzbh+"'";
                    }else{
                        strsql=strsql+" and crzbh='"+strCrzbh+"'";
                    }
                }
                //判断是否全部
                if(strSx.equals("全部")==false){
                    // A checked label of 全部 adds no sx condition.
                    if(strsql.equals("")){
                        strsql=" where sx='"+strSx+"'";
                    }else{
                        strsql=strsql+" and sx='"+strSx+"'";
                    }
                }

                //传值回列表页面 用setResult传值 参数 一：结果码,二：要传递的intent 对象
                Intent mIntent=new Intent();
                // When every field is blank and 全部 is checked, the extra is an empty string.
                mIntent.putExtra("SQL", strsql);
                SetCwdaFindActivity.this.setResult(RESULT_OK, mIntent);
                // Activity结束
                SetCwdaFindActivity.this.finish();

            }
        });

    }

    //查询条件中的字符串值转义单引号
    private static String escapeSqlText(String strValue) {
        // Doubles each single quote, e.g. a'b becomes a''b; other characters pass unchanged.
        return strValue.replace("'", "''");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

}
