/*
 * Collects search filters from a form and hands them back to the calling screen as a SQL where
 * clause, while fetching a staff list in the background so an approver can be picked from a
 * dialog. onCreate reads login and server values from the launching intent, wires the buttons and
 * starts GetZg at once. GetZg runs on a worker thread, fills strZgList and nZgCount, then posts
 * message 2 or 3 to mHandler. SelZg either shows the list or sets a waiting flag, and the handler
 * clears that flag before calling SelZg again. GetXm, SelXm and message 1 follow the same pattern
 * for a project list read from the field mc.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetCgdgFindActivity extends Activity {

    /**
     * Created in onCreate on the UI thread, so messages posted from the worker threads are handled
     * on that thread, where dialogs and toasts may be shown.
     */
    private Handler mHandler;//句柄
    String strLoginBh;
    String strLoginName;
    String strPlotBh;
    String strServerIp;

    Spinner spinnerSpjg;//审批结果

    /**
     * Set true by the worker thread only after the list array and its count are filled, so the
     * dialogs read a list only once it is complete.
     */
    boolean bGetZg,bGetXm;//是否获取到人员、项目列表
    /**
     * Set by handler message 3; the next SelZg call clears it and starts GetZg again.
     */
    boolean bGetZgFail=false;//人员列表获取失败
    /**
     * Sized for 100 entries; GetZg replaces it with a larger array when the server returns more
     * names. Only the first nZgCount entries are meaningful.
     */
    String strZgList[]=new String[100];
    String strXmList[]=new String[100];
    int nZgCount,nXmCount;
    /**
     * True while a dialog was requested before its list arrived; while true it also makes SelZg or
     * SelXm do nothing until the handler clears it.
     */
    boolean bWaitShowSelZgDialog=false;
    boolean bWaitShowSelXmDialog=false;
    /**
     * Holds the choice in whichever list dialog is open; it starts as the first item because the
     * list opens with item 0 checked, and it is copied into the target field on the confirm
     * button.
     */
    String strXzjg;//选择结果
    EditText editTextXm;
    private ArrayAdapter<String> rbAdapter;//下拉框
    EditText editTextMansp;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_cgdg_find);

        // Relaxing the thread policy stops StrictMode from flagging disk or network access on the
        // main thread on API 14 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //初始化部分
        bGetZg=false;
        nZgCount=0;
        bGetXm=false;
        nXmCount=0;

        EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
        EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
        EditText editTextGsmc=(EditText)findViewById(R.id.editTextGsmc);
        spinnerSpjg=(Spinner)findViewById(R.id.spinnerSpjg);
        editTextMansp=(EditText)findViewById(R.id.editTextMansp);

        //获取上一个页面传递来的值
        Bundle bundle=this.getIntent().getExtras();

        // The caller must supply these extras; ServerIp and Login_PlotBh are used to build the
        // list URLs.
        strLoginBh=bundle.getString("Login_Bh");
        strLoginName=bundle.getString("Login_Name");
        strPlotBh=bundle.getString("Login_PlotBh");
        strServerIp=bundle.getString("ServerIp");

        //初始化审批结果下拉列表框
        String strTmpList[]={"全部","同意","不同意","待批"};
        // The first entry means no filter: the OK handler skips the spjg condition when it is
        // selected, and any of the other three is sent as the spjg value.
        rbAdapter=new ArrayAdapter<String>(SetCgdgFindActivity.this,android.R.layout.simple_spinner_item,strTmpList);
        rbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter加入spinner
        spinnerSpjg.setAdapter(rbAdapter);
        //响应用户选择下拉列表框
        spinnerSpjg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // The selection is read only when OK is pressed, so nothing happens here.
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        } );

        //初始化信息
        //句柄进行多线程处理
        mHandler=new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                    // Project list ready: the dialog is shown only if SelXm was called while
                    // waiting, and clearing the flag first lets SelXm pass its own guard.
                    case 1://项目获取完毕
                        if(bWaitShowSelXmDialog){
                            bWaitShowSelXmDialog=false;
                            SelXm();
                        }
                        break;
                    // Clearing the wait flag before calling SelZg is needed because SelZg does
                    // nothing while the flag is set.
                    case 2://人员获取完毕
                        if(bWaitShowSelZgDialog){
                            bWaitShowSelZgDialog=false;
                            if(!isFinishing()){//界面已关闭则不再显示对话框
                                SelZg();
                            }
                        }
                        break;
                    // Clears the wait so SelZg is no longer blocked, and marks the failure so its
                    // next call starts GetZg again.
                    case 3://人员获取失败，下次点击时重新获取
                        bWaitShowSelZgDialog=false;
                        bGetZgFail=true;
                        Toast.makeText(SetCgdgFindActivity.this,"获取员工资料失败，请重试!",Toast.LENGTH_LONG).show();
                        break;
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
        //选择日期
        Button buttonRq=(Button)findViewById(R.id.buttonRq);
        buttonRq.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //默认时间为系统当前时间
                final Calendar calendar=Calendar.getInstance();
                //日期选择监听
                DatePickerDialog.OnDateSetListener dateListener=new DatePickerDialog.OnDateSetListener()
                {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month,
                                          int day) {
                        //更新EditText控件日期
                        String strMonth,strDay;
                        // DatePicker months are zero-based; e.g. month 2 and day 5 become 03 and
                        // 05, giving the year followed by -03-05.
                        month=month+1;
                        if(month<10)
                        {
                            strMonth="0"+String.valueOf(month);
                        }
                        else{
                            strMonth=String.valueOf(month);
                        }
                        if(day<10)
                        {
                            strDay="0"+String.valueOf(day);
                        }
                        else{
                            strDay=String.valueOf(day);
                        }
                        editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);

                    }

                };
                //定义日期选择器对话框
                DatePickerDialog dateDialog=new DatePickerDialog(SetCgdgFindActivity.this,dateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                //显示日期对话框
                dateDialog.show();
            }

        });
        //确定
        final Button buttonOk=(Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each value is trimmed and has its single quotes doubled before being placed in a
                // quoted SQL literal, e.g. a'b becomes a''b.
                String strBh=escapeSqlText(editTextBh.getText().toString().trim());
                String strRq=escapeSqlText(editTextRq.getText().toString().trim());
                String strGsmc=escapeSqlText(editTextGsmc.getText().toString().trim());
                String strMansp=escapeSqlText(editTextMansp.getText().toString().trim());
                String strSpjg=escapeSqlText(spinnerSpjg.getSelectedItem().toString().trim());

                //记录查询条件
                String strsql="";
                //判断是否录入编号这个参数
                if(strBh.equals("")==false){
                    // The first condition present opens with where and later ones are joined with
                    // and; e.g. number A1 plus result 同意 gives where bh='A1' and spjg='同意'.
                    if(strsql.equals("")){
                        strsql="where bh='"+strBh+"'";
                    }else{
                        strsql=strsql+" and bh='"+strBh+"'";
                    }
                }
                //判断是否选定日期
                if(strRq.equals("")==false){
                    if(strsql.equals("")){
                        strsql="where rqzd='"+strRq+"'";
                    }else{
                        strsql=strsql+" and rqzd='"+strRq+"'";
                    }
                }
                //判断是否选择该参数
                if(strGsmc.equals("")==false){
                    if(strsql.equals("")){
                        // The company name matches as a substring, through like with % on both
                        // sides; the other fields need an exact match.
                        strsql="where gsmc like '%"+strGsmc+"%'";
                    }else{
                        strsql=strsql+" and gsmc like '%"+strGsmc+"%'";
                    }
                }
                //判断下拉框条件
                if(strSpjg.equals("全部")==false){
                    if(strsql.equals("")){
                        strsql="where spjg='"+strSpjg+"'";
                    }else{
                        strsql=strsql+" and spjg='"+strSpjg+"'";
                    }
                }
                //判断审批人的条件
                if(strMansp.equals("")==false){
                    if(strsql.equals("")){
                        strsql="where mansp='"+strMansp+"'";
                    }else{
                        strsql=strsql+" and mansp='"+strMansp+"'";
                    }
                }

                //传值回列表页面 用setResult传值 参数 一：结果码,二：要传递的intent 对象
                Intent mIntent=new Intent();
                // The extra is an empty string when every field is blank and the spinner shows 全部,
                // meaning no filter.
                mIntent.putExtra("SQL", strsql);
                SetCgdgFindActivity.this.setResult(RESULT_OK, mIntent);
                // Activity结束
                SetCgdgFindActivity.this.finish();

            }
        });

        //选择人员响应
        final Button buttonZg=(Button)findViewById(R.id.buttonZg);
        buttonZg.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //选择员工
                SelZg();
            }

        });

        //获取人员列表
        GetZg();

    }

    //选择人员对话框
    public void SelZg()
    {
        // Does nothing while a request is pending, so taps made before the list arrives neither
        // stack toasts nor open extra dialogs.
        if(bWaitShowSelZgDialog==false){
            if(bGetZg){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("请选择员工");
                builder.setIcon(android.R.drawable.ic_dialog_info);

                // Copies only the filled entries, since strZgList may hold empty slots past
                // nZgCount.
                String[] strTmpList = new String[nZgCount];
                for(int i=0;i<nZgCount;i++)
                    strTmpList[i]=strZgList[i];

                strXzjg="";
                if(nZgCount>=1)
                    strXzjg=strTmpList[0];


                // Item 0 is checked at first, matching the default strXzjg above; with no names
                // the list is empty and confirming writes an empty string.
                builder.setSingleChoiceItems(strTmpList, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //选中的哪个 strZgList[which] 哪个就是你选择的值
                                strXzjg=strZgList[which];
                            }
                        }
                );

                // Only the confirm button copies the choice into the approver field; cancel leaves
                // the field as it was.
                builder.setPositiveButton("确  定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //赋值
                                editTextMansp.setText(strXzjg);
                            }
                        }
                );

                builder.setNegativeButton("取  消", null);

                builder.create().show();
            }
            else{
                //提示对话框显示
                bWaitShowSelZgDialog=true;
                //画面停留提示
                Toast toast= Toast.makeText(this,"正在获取员工资料，请稍候....!",Toast.LENGTH_LONG);

                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                //上次获取失败，重新获取
                if(bGetZgFail){
                    // Retries only after a reported failure, so no second thread is started while
                    // the first fetch is still running.
                    bGetZgFail=false;
                    GetZg();
                }
            }
        }
    }

    //获取人员列表
    public void GetZg(){
        // Runs the HTTP request and JSON parsing off the UI thread; results reach the UI only
        // through mHandler, as message 2 on success or message 3 on any exception, network and
        // JSON errors included.
        new Thread(){
            public void run(){
                try{

                    // Marks the list as not ready while it is refilled, so SelZg waits instead of
                    // reading a half-filled array.
                    bGetZg=false;
                    nZgCount=0;
                    //填写服务器ip地址+组件其路径
                    String strurl=strServerIp+"/zgdaAction!MobileListSp.action?plotbh="+strPlotBh+"&mkbh=70";
                    //通过httpget连接服务器
                    HttpGet request=new HttpGet(strurl);
                    //取得HttpClient对象
                    HttpClient httpclient=new DefaultHttpClient();
                    // execute blocks until the server answers; the body is read as UTF-8 and must
                    // be a JSON array of objects, each with a name field.
                    HttpResponse response=httpclient.execute(request);
                    //读取结果
                    String strResult=EntityUtils.toString(response.getEntity(), "UTF-8");

                    //json数组赋值
                    JSONArray array=new JSONArray(strResult);
                    //超过100人时扩大数组
                    if(array.length()>strZgList.length)
                        strZgList=new String[array.length()];
                    //数组赋值
                    for(int i=0;i<100;i++)
                        strZgList[i]="";
                    //------循环处理json数组
                    nZgCount=array.length();
                    // e.g. a reply of 120 objects replaces the array with one of length 120, sets
                    // nZgCount to 120 and fills slots 0 to 119 with the trimmed names.
                    for(int i=0;i<array.length();i++)
                    {
                        JSONObject jsonobject=array.getJSONObject(i);
                        //取得数组对应json对象值
                        strZgList[i]=jsonobject.getString("name").trim();
                    }

                    //*------------for循环处理json end
                    bGetZg=true;
                    //更新UI显示
                    mHandler.sendEmptyMessage(2);

                }
                catch (Exception e) {
                    e.printStackTrace();
                    //通知人员获取失败
                    mHandler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    //查询条件中的字符串值转义单引号
    private static String escapeSqlText(String strValue) {
        // Doubles each single quote, the SQL way of writing a quote inside a quoted literal; other
        // characters pass unchanged.
        return strValue.replace("'", "''");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    //获取项目列表
    public void GetXm(){
        // Follows the GetZg pattern against the project list URL, reading each object's mc field;
        // on success it posts message 1, and on failure it only prints the stack trace, posting
        // nothing.
        new Thread(){
            public void run(){
                try{

                    bGetXm=false;
                    nZgCount=0;
                    //填写服务器ip地址+组件其路径
                    String strurl=strServerIp+"/syszdAction!MobileList.action?plotbh="+strPlotBh+"&rbbh=4";
                    //通过httpget连接服务器
                    HttpGet request=new HttpGet(strurl);
                    //取得HttpClient对象
                    HttpClient httpclient=new DefaultHttpClient();
                    HttpResponse response=httpclient.execute(request);
                    //读取结果
                    String strResult=EntityUtils.toString(response.getEntity(), "UTF-8");

                    //json数组赋值
                    JSONArray array=new JSONArray(strResult);
                    //数组赋值
                    for(int i=0;i<100;i++)
                        strXmList[i]="";
                    //------循环处理json数组
                    nXmCount=array.length();
                    for(int i=0;i<array.length();i++)
                    {
                        JSONObject jsonobject=array.getJSONObject(i);
                        //取得数组对应json对象值
                        strXmList[i]=jsonobject.getString("mc").trim();
                    }

                    //*------------for循环处理json end
                    bGetXm=true;
                    //更新UI显示
                    mHandler.sendEmptyMessage(1);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //选择项目对话框
    public void SelXm() {
        // Mirrors SelZg for projects and writes the chosen name into editTextXm; while the list is
        // missing it only sets the wait flag and shows a toast, and starts no fetch itself.
        if(bWaitShowSelXmDialog==false){
            if(bGetXm){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("请选择项目");
                builder.setIcon(android.R.drawable.ic_dialog_info);

                String[] strTmpList = new String[nXmCount];
                for(int i=0;i<nXmCount;i++)
                    strTmpList[i]=strXmList[i];

                strXzjg="";
                if(nXmCount>=1)
                    strXzjg=strTmpList[0];


                builder.setSingleChoiceItems(strTmpList, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //选中的哪个 strXmList[which] 哪个就是你选择的值
                                strXzjg=strXmList[which];
                            }
                        }
                );

                builder.setPositiveButton("确  定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //赋值
                                editTextXm.setText(strXzjg);
                            }
                        }
                );

                builder.setNegativeButton("取  消", null);

                builder.create().show();
            }
            else{
                //提示对话框显示
                bWaitShowSelXmDialog=true;
                //画面停留提示
                Toast toast= Toast.makeText(this,"正在获取项目资料，请稍候....!",Toast.LENGTH_LONG);

                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        }
    }
}
