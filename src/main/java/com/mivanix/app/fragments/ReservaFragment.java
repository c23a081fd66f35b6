/*
 * Shows the signed-in client's reservations and lets them request a new one. When the view is
 * created, listarReservas POSTs to the server with the stored token and fills the RecyclerView
 * from the JSON list it gets back. Tapping the reserve card opens a dialog with date, time, origin
 * and destination fields. Both dialog buttons run validarForm and then pushObject to build the
 * same JSON payload. One button hands the payload and dialog to ReservaController; the other sends
 * it as a Parse push through HomeActivity. Both read the client set through setUsuario.
 */
package com.mivanix.app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.adapter.ReservasAdapter;
import com.mivanix.app.cliente.AppController;
import com.mivanix.app.cliente.HomeActivity;
import com.mivanix.app.cliente.R;
import com.mivanix.app.controller.ReservaController;
import com.mivanix.app.model.Reserva;
import com.mivanix.app.model.Usuario;
import com.mivanix.app.util.DatePickerUtil;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservaFragment  extends Fragment{

	/**
	 * Client whose id, name and phone go into every payload; it must be set through setUsuario
	 * before either dialog button is tapped.
	 */
	private Usuario cliente;
    private EditText etFechaReserva;
    private EditText etHoraReserva;
    private EditText etLugarOrigen;
    private EditText etLugarDestino;
    private Button btnEnviarReserva;
    private RecyclerView recyclerViewReservas;
    private CardView cardViewReservar;
    /**
     * Assigned in onCreateView before listarReservas runs, so getHeaders can read the stored token
     * when Volley builds the request.
     */
    SharedPreferences pref;
    private ProgressBar progressBar;

    /**
     * Must be called before the dialog buttons are used, because their listeners dereference
     * cliente.
     */
    public void setUsuario(Usuario clie){
    	this.cliente=clie;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        // Loaded first so the request started at the end of this method finds pref already set.
        pref=getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final View rootView = inflater.inflate(R.layout.activity_reserva, container, false);
        recyclerViewReservas = (RecyclerView) rootView.findViewById(R.id.recyclerReservas);
        recyclerViewReservas.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewReservas.setLayoutManager(mLayoutManager);
        cardViewReservar=(CardView) rootView.findViewById(R.id.card_reservar);
        cardViewReservar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReserva();

            }
        });
        // The progress bar is bound before listarReservas because that method touches it at once.
        this.progressBar=(ProgressBar) rootView.findViewById(R.id.progressBar2);
        listarReservas();
        return rootView;
    }
    /**
     * The dialog's fields are kept in instance fields so validarForm and the listeners read the
     * values currently typed. A new dialog and new field references replace the old ones on each
     * call.
     */
    public void dialogReserva(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(getActivity().getResources().getString(R.string.realizar_reserva));
        dialog.setContentView(R.layout.dialog_reservar);
        final DatePickerUtil datePickerUtil= new DatePickerUtil();
        this.etFechaReserva=(EditText) dialog.findViewById(R.id.etFechaReserva);
        // The picker opens on click and also on focus gain. A tap that first gives focus therefore
        // opens it without a second tap.
        this.etFechaReserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerUtil.getDatePicker(etFechaReserva,getActivity());
            }
        });
        this.etFechaReserva.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    datePickerUtil.getDatePicker(etFechaReserva,getActivity());
                }
            }
        });

        this.etHoraReserva=(EditText) dialog.findViewById(R.id.etHoraReserva);
        this.etHoraReserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerUtil.getTimePicker(etHoraReserva,getActivity());

            }
        });
        this.etHoraReserva.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    datePickerUtil.getTimePicker(etHoraReserva,getActivity());
                }
            }
        });
        this.etLugarOrigen=(EditText) dialog.findViewById(R.id.etLugarOrigen);
        this.etLugarDestino=(EditText) dialog.findViewById(R.id.etLugarDestino);
        // Builds the payload and passes this dialog to ReservaController.dialogElegidos. This
        // dialog is not dismissed here.
        final Button btnReservaElegido =(Button) dialog.findViewById(R.id.btnReservaElegido);
        btnReservaElegido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(validarForm()) {

                    JSONObject jsonObject = pushObject(etLugarOrigen.getText().toString(), etLugarDestino.getText().toString(), etFechaReserva.getText().toString(), etHoraReserva.getText().toString(), cliente.getId().toString(), cliente.getNombre() + " " + cliente.getApellido(), cliente.getCelular());
                    ReservaController reservaController = new ReservaController(getActivity(), jsonObject);
                    reservaController.dialogElegidos(dialog);
                }

            }
        });
        this.btnEnviarReserva=(Button) dialog.findViewById(R.id.btnEnviarReserva);
        // Giving the button focus keeps the date field from taking focus when the dialog shows,
        // which would open the picker through its focus listener.
        this.btnEnviarReserva.requestFocus();
        this.btnEnviarReserva.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(validarForm()){

                    // The payload goes out on the channel "reserva_servicio". HomeActivity then
                    // switches to view 0 and the dialog closes.
                    ParsePush push = new ParsePush();
                    push.setChannel("reserva_servicio");

                    JSONObject jsonObject = pushObject(etLugarOrigen.getText().toString(),etLugarDestino.getText().toString(),etFechaReserva.getText().toString(),etHoraReserva.getText().toString(),cliente.getId().toString(),cliente.getNombre()+" "+cliente.getApellido(),cliente.getCelular());
                    new ReservaController(getActivity(),jsonObject);
                    push.setData(jsonObject);

                    Log.d("Enviando reserva", "Reserva eniada");
                    ((HomeActivity)getActivity()).sendReservaPush(push);
                    ((HomeActivity) getActivity()).displayView(0);

                    dialog.dismiss();
              }
           }
        });
        // Width is set after setContentView so the dialog spans the screen while its height
        // follows the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

    /**
     * Each byte becomes exactly two hex digits. For example, 0x0A masks to 10, plus 0x100 gives
     * 266, which is "10a", and dropping the first char leaves "0a". The mask turns negative bytes
     * into 0 to 255 before formatting.
     */
    private String byteArrayToHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }
    private void cargarReservas(){
    }

	/**
	 * Shows an indeterminate spinner and sends the request. The spinner is hidden on both success
	 * and error. The list is replaced only when the body parses as a JSON array of Reserva.
	 */
	public void listarReservas() {
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        System.out.println("Listando");
        // Clear cache before request
		AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest sr = new StringRequest(Request.Method.POST,"https://mivanix.example/mivanix/reserva/ListarReservas", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Jackson builds the list from the response. On IOException the adapter is
                    // left unchanged and only the stack trace is printed.
                    ArrayList<Reserva> list = mapper.readValue(response,
                           TypeFactory.defaultInstance().constructCollectionType(List.class, Reserva.class));
                    ReservasAdapter adapter = new ReservasAdapter(list,getActivity(), recyclerViewReservas);
                    recyclerViewReservas.setAdapter(adapter);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                System.out.println("RESPUESTA "+response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // A status of 400 only prints a message; other errors just hide the spinner.
                if (error.networkResponse != null) {
                    if ( error.networkResponse.statusCode == 400) {

                        System.out.println("IDENTIFICACION O CONTRASENA INVALIDA");
                    }}
            }
        }){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The token saved under "token" in MyPref travels in the X-TOKEN-AUTH header.
				params.put("X-TOKEN-AUTH", pref.getString("token", ""));
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}
		};

        // Add the request to the queue
		AppController.getInstance().addToRequestQueue(sr);

        return;
    }
    /**
     * Builds the reservation JSON. A JSONException or ParseException stops filling it, and the
     * object is returned with whatever fields were already put.
     */
    public JSONObject pushObject(String etLugarOrigen,String etLugarDestino,String etFechaReserva,String etHoraReserva,String id,String nombre,String celular){
        JSONObject obj= new JSONObject();
        Random random=new Random();
        // The current millis and a random float are mixed in, so two calls with identical form
        // values still give different SHA-1 hashes.
        String hashDecoded =new Date().getTime()+" "+etLugarOrigen+" "+etLugarDestino+" "+etFechaReserva+" "+etHoraReserva+" "+random.nextFloat()*100;
        String hashEncoded="";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] bytes= messageDigest.digest(hashDecoded.getBytes());
            hashEncoded = byteArrayToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            obj.put("pushid", ParseInstallation.getCurrentInstallation().getInstallationId());
            obj.put("tipo","reserva");
            obj.put("hash",hashEncoded);
            obj.put("is_background",true);
            // "id" comes from the static HomeActivity.cliente, while "clienteid" comes from the id
            // argument. "mensaje" carries the celular argument.
            obj.put("id", HomeActivity.cliente.getId());
            obj.put("origen",etLugarOrigen);
            obj.put("destino", etLugarDestino);
            obj.put("clienteid", id);
            obj.put("cliente", nombre);
            obj.put("mensaje",celular);
            // Pads a one-digit hour. For example, "9:30" splits to "9" and "30", 9 < 10 gives
            // "09:30", and "14:05" stays "14:05". The value needs a ":" or hora[1] is out of
            // range.
            String hora[]=etHoraReserva.split(":");
            String horaString="";
            if(hora.length>0){
            if(Integer.parseInt(hora[0])<10){
                horaString="0"+Integer.parseInt(hora[0])+":"+hora[1];
            }else{
                horaString=Integer.parseInt(hora[0])+":"+hora[1];
            }

            }
            // Date plus padded time are parsed in the device time zone as "yyyy-MM-dd HH:mm" and
            // stored as epoch millis.
            obj.put("fechaHoraReserva", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(etFechaReserva+" "+horaString).getTime());

        } catch (JSONException e) {
          e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Checks the fields in a fixed order: date, time, destination, then origin. Only the first
     * empty one gets an error, so errors show one at a time. A value made only of spaces counts as
     * empty.
     */
    public boolean validarForm(){
        boolean resultado=false;
            if (etFechaReserva.getText().toString().trim().equals("")) {
                etFechaReserva.setError(getString(R.string.campo_requerido));
            } else if (etHoraReserva.getText().toString().trim().equals("")) {
                etHoraReserva.setError(getString(R.string.campo_requerido));
            } else if (etLugarDestino.getText().toString().trim().equals("")) {
                etLugarDestino.setError(getString(R.string.campo_requerido));
            } else if (etLugarOrigen.getText().toString().trim().equals("")) {
                etLugarOrigen.setError(getString(R.string.campo_requerido));
            } else {
                resultado=true;
            }

        return resultado;
    }
}
